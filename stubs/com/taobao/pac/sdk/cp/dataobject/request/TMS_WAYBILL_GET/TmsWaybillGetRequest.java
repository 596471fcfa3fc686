// Stand-in for the LINK message TMS_WAYBILL_GET: applies for electronic waybills of one carrier.
package com.taobao.pac.sdk.cp.dataobject.request.TMS_WAYBILL_GET;

import java.util.List;

import com.taobao.pac.sdk.cp.RequestDataObject;
import com.taobao.pac.sdk.cp.dataobject.response.TMS_WAYBILL_GET.TmsWaybillGetResponse;

public class TmsWaybillGetRequest extends RequestDataObject<TmsWaybillGetResponse> {
    private String cpCode;
    private UserInfoDto sender;
    private List<TradeOrderInfoDto> tradeOrderInfoDtos;

    public TmsWaybillGetRequest() {
        super("TMS_WAYBILL_GET", TmsWaybillGetResponse.class);
    }

    public void setCpCode(String cpCode) {
        this.cpCode = cpCode;
    }

    public void setSender(UserInfoDto sender) {
        this.sender = sender;
    }

    public void setTradeOrderInfoDtos(List<TradeOrderInfoDto> tradeOrderInfoDtos) {
        this.tradeOrderInfoDtos = tradeOrderInfoDtos;
    }
}
