// Stand-in for the LINK SDK's call parameters: the fromCode (the merchant's LINK token) a call is sent for.
package com.taobao.pac.sdk.cp;

public class SendSysParams {
    private String fromCode;

    public void setFromCode(String fromCode) {
        this.fromCode = fromCode;
    }

    public String getFromCode() {
        return fromCode;
    }
}
