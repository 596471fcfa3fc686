// Stand-in for the TOP reply of cainiao.waybill.ii.search: the shop's subscriptions (null when the gateway names none).
package com.taobao.api.response;

import java.util.List;

import com.taobao.api.TaobaoResponse;

public class CainiaoWaybillIiSearchResponse extends TaobaoResponse {
    private List<WaybillApplySubscriptionInfo> waybillApplySubscriptionCols;

    public List<WaybillApplySubscriptionInfo> getWaybillApplySubscriptionCols() {
        return waybillApplySubscriptionCols;
    }

    public static class WaybillApplySubscriptionInfo {
        private String cpCode;
    }
}
