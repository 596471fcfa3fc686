package com.sytenix.api.shunfeng.order.cancel;

/**
 * msgData of EXP_RECE_UPDATE_ORDER: the order and the deal type (1 confirm, 2 cancel).
 */
public class SFLaaSOrderCancelRequest {
    // 订单ID
    private String orderId;
    // 处理类型 1确认 2取消
    private Integer dealType;

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public void setDealType(Integer dealType) {
        this.dealType = dealType;
    }
}
