// Stand-in for the LINK TMS_WAYBILL_GET waybill: the object id asked for, the waybill number and its print data.
package com.taobao.pac.sdk.cp.dataobject.response.TMS_WAYBILL_GET;

public class WaybillCloudPrintResponse {
    private String objectId;
    private String waybillCode;
    private String printData;

    public String getObjectId() {
        return objectId;
    }

    public String getWaybillCode() {
        return waybillCode;
    }

    public String getPrintData() {
        return printData;
    }
}
