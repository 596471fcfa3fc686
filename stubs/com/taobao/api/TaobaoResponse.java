// Stand-in for the TOP SDK's reply base: the gateway's error fields and the raw reply text.
package com.taobao.api;

public class TaobaoResponse {
    private String code;
    private String msg;
    private String subCode;
    private String subMsg;
    transient String body;

    public boolean isSuccess() {
        return code == null && subCode == null;
    }

    public String getSubCode() {
        return subCode;
    }

    public String getSubMsg() {
        return subMsg;
    }

    public String getBody() {
        return body;
    }
}
