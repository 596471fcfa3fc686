// Stand-in for the platform's rebate coupon (couponRebate): takes Config_ head CouponAmount_ off an order of at least Amount_, as a '{09}' line.
package site.diteng.common.ord.forms.coupon;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;

@Component
public class CouponRebate extends CouponKind {

    @Override
    public String getSubject() {
        return Lang.as("返利券");
    }

    /** The order's lines reach the threshold Amount_ and cover the rebate. */
    @Override
    public boolean pass(String code, DataSet tranB) {
        DataRow head = config(code).head();
        double total = tranB.records().stream().mapToDouble(row -> row.getDouble("OriAmount_")).sum();
        return total > 0 && total >= head.getDouble("Amount_") && total >= head.getDouble("CouponAmount_");
    }

    @Override
    public String getCouponConfigInfo(String config) {
        DataRow head = new DataSet().setJson(config).head();
        String text = String.format(Lang.as("返利 %s 元"), Utils.formatFloat("#.##", head.getDouble("CouponAmount_")));
        if (head.getDouble("Amount_") > 0)
            text += String.format(Lang.as("，满 %s 元可用"), Utils.formatFloat("#.##", head.getDouble("Amount_")));
        return text;
    }

    @Override
    public void process(String code, int it, String subject, String config, String tbNo) {
        double amount = new DataSet().setJson(config).head().getDouble("CouponAmount_");
        addLine(tbNo, "{09}", subject, 1, -amount, code);
        markUsed(code, it);
    }
}
