// Stand-in for the TOP request cainiao.waybill.ii.search: the shop's waybill subscriptions for one carrier code.
package com.taobao.api.request;

import com.taobao.api.TaobaoRequest;
import com.taobao.api.response.CainiaoWaybillIiSearchResponse;

public class CainiaoWaybillIiSearchRequest extends TaobaoRequest<CainiaoWaybillIiSearchResponse> {
    private String cpCode;

    public CainiaoWaybillIiSearchRequest() {
        super("cainiao.waybill.ii.search", CainiaoWaybillIiSearchResponse.class);
    }

    public void setCpCode(String cpCode) {
        this.cpCode = cpCode;
    }
}
