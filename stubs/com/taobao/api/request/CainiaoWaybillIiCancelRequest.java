// Stand-in for the TOP request cainiao.waybill.ii.cancel: gives back one electronic waybill number.
package com.taobao.api.request;

import com.taobao.api.TaobaoRequest;
import com.taobao.api.response.CainiaoWaybillIiCancelResponse;

public class CainiaoWaybillIiCancelRequest extends TaobaoRequest<CainiaoWaybillIiCancelResponse> {
    private String cpCode;
    private String waybillCode;

    public CainiaoWaybillIiCancelRequest() {
        super("cainiao.waybill.ii.cancel", CainiaoWaybillIiCancelResponse.class);
    }

    public void setCpCode(String cpCode) {
        this.cpCode = cpCode;
    }

    public void setWaybillCode(String waybillCode) {
        this.waybillCode = waybillCode;
    }
}
