// Stand-in for the LINK SDK's request base: the message type and the reply class; the fields are the JSON message.
package com.taobao.pac.sdk.cp;

public abstract class RequestDataObject<T extends ResponseDataObject> {
    final transient String msgType;
    final transient Class<T> responseClass;

    protected RequestDataObject(String msgType, Class<T> responseClass) {
        this.msgType = msgType;
        this.responseClass = responseClass;
    }
}
