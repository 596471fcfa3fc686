// Stand-in for the TOP SDK's call failure: the gateway could not be reached or answered no usable reply.
package com.taobao.api;

public class ApiException extends Exception {

    public ApiException(String message) {
        super(message);
    }

    public ApiException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
