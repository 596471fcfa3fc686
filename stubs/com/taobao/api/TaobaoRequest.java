// Stand-in for the TOP SDK's request base: the API method and the reply class; the fields are the API parameters.
package com.taobao.api;

public abstract class TaobaoRequest<T extends TaobaoResponse> {
    final transient String apiMethod;
    final transient Class<T> responseClass;

    protected TaobaoRequest(String apiMethod, Class<T> responseClass) {
        this.apiMethod = apiMethod;
        this.responseClass = responseClass;
    }
}
