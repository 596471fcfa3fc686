// Stand-in for the LINK TMS_WAYBILL_GET person: name, mobile and address of the sender or the recipient.
package com.taobao.pac.sdk.cp.dataobject.request.TMS_WAYBILL_GET;

public class UserInfoDto {
    private String name;
    private String mobile;
    private AddressDto address;

    public void setName(String name) {
        this.name = name;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public void setAddress(AddressDto address) {
        this.address = address;
    }
}
