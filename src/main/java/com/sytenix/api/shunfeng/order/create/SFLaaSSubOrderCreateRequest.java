/*
 * Request body for sub-waybill generation: the order number plus how many sub numbers to produce;
 * both fields stay null until set.
 */
package com.sytenix.api.shunfeng.order.create;

public class SFLaaSSubOrderCreateRequest {
    // 订单ID
    private String orderId;
    // 包裹数  需要产生的子单号的个数
    private Integer parcelQty;

    public SFLaaSSubOrderCreateRequest() {
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public Integer getParcelQty() {
        return parcelQty;
    }

    public void setParcelQty(Integer parcelQty) {
        this.parcelQty = parcelQty;
    }
}
