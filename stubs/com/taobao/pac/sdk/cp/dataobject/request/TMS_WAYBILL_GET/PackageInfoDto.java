// Stand-in for the LINK TMS_WAYBILL_GET package: its goods lines.
package com.taobao.pac.sdk.cp.dataobject.request.TMS_WAYBILL_GET;

import java.util.List;

public class PackageInfoDto {
    private List<Item> items;

    public void setItems(List<Item> items) {
        this.items = items;
    }
}
