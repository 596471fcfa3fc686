/*
 * Declares one operation taking a JSON string and returning success.
 */
package com.sytenix.api.shunfeng.config;

public interface ISFLaaSService {

    boolean create(String json);

}
