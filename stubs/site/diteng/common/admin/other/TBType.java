// Stand-in for the platform's document types: the two-letter code that starts a document number, and its title.
package site.diteng.common.admin.other;

import cn.cerc.db.core.Lang;

public enum TBType {
    AG("销售退货单"), AI("零售退货单"), AR("应收调整单"), BC("销售出货单"), BE("零售单"), CA("信用额度申请单"),
    DE("在线采购单"), KS("客诉单"), OD("销售订单"), PC("选购单"), PY("调价通知单"), RB("收款单"), SP("促销单"),
    VC("会员积分单");

    private final String title;

    TBType(String title) {
        this.title = title;
    }

    public String title() {
        return Lang.as(title);
    }

    public static TBType of(String tb) {
        for (TBType item : values()) {
            if (item.name().equals(tb))
                return item;
        }
        throw new IllegalArgumentException(String.format(Lang.as("未知的单别 %s"), tb));
    }
}
