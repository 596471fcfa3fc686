// Stand-in for the LINK TMS_WAYBILL_GET goods line: name and count.
package com.taobao.pac.sdk.cp.dataobject.request.TMS_WAYBILL_GET;

public class Item {
    private String name;
    private Integer count;

    public void setName(String name) {
        this.name = name;
    }

    public void setCount(Integer count) {
        this.count = count;
    }
}
