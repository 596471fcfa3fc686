// Stand-in for the LINK reply of TMS_WAYBILL_GET: the waybills granted, each with its number and print data.
package com.taobao.pac.sdk.cp.dataobject.response.TMS_WAYBILL_GET;

import java.util.List;

import com.taobao.pac.sdk.cp.ResponseDataObject;

public class TmsWaybillGetResponse extends ResponseDataObject {
    private List<WaybillCloudPrintResponse> waybillCloudPrintResponseList;

    public List<WaybillCloudPrintResponse> getWaybillCloudPrintResponseList() {
        return waybillCloudPrintResponseList;
    }
}
