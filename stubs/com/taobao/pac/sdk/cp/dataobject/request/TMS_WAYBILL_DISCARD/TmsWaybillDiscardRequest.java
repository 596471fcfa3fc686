// Stand-in for the LINK message TMS_WAYBILL_DISCARD: gives back one electronic waybill number.
package com.taobao.pac.sdk.cp.dataobject.request.TMS_WAYBILL_DISCARD;

import com.taobao.pac.sdk.cp.RequestDataObject;
import com.taobao.pac.sdk.cp.dataobject.response.TMS_WAYBILL_DISCARD.TmsWaybillDiscardResponse;

public class TmsWaybillDiscardRequest extends RequestDataObject<TmsWaybillDiscardResponse> {
    private String cpCode;
    private String waybillCode;

    public TmsWaybillDiscardRequest() {
        super("TMS_WAYBILL_DISCARD", TmsWaybillDiscardResponse.class);
    }

    public void setCpCode(String cpCode) {
        this.cpCode = cpCode;
    }

    public void setWaybillCode(String waybillCode) {
        this.waybillCode = waybillCode;
    }
}
