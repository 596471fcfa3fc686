// Stand-in for the framework's service call error: a called service answered fail; the message is its message.
package cn.cerc.mis.client;

import cn.cerc.mis.core.DataValidateException;

public class ServiceExecuteException extends DataValidateException {

    public ServiceExecuteException(String message) {
        super(message);
    }
}
