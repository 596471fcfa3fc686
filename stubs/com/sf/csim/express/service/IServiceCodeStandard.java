// Stand-in for the SF SDK's service code contract: the serviceCode sent to the SF gateway.
package com.sf.csim.express.service;

public interface IServiceCodeStandard {
    String getCode();
}
