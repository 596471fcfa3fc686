// Stand-in for the platform's combination coupon (couponCombination): buying Config_'s non-gift parts for Amount_ or more brings its gift rows (IsFree_) into the order at no charge.
package site.diteng.common.ord.forms.coupon;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;

@Component
public class CouponCombination extends CouponKind {

    @Override
    public String getSubject() {
        return Lang.as("组合优惠券");
    }

    /** The order's lines of the coupon's non-gift parts reach Amount_. */
    @Override
    public boolean pass(String code, DataSet tranB) {
        DataSet config = config(code);
        List<String> parts = config.records().stream().filter(row -> !row.getBoolean("IsFree_"))
                .map(row -> row.getString("PartCode_")).toList();
        double total = tranB.records().stream().filter(row -> parts.contains(row.getString("PartCode_")))
                .mapToDouble(row -> row.getDouble("OriAmount_")).sum();
        return total > 0 && total >= config.head().getDouble("Amount_");
    }

    @Override
    public String getCouponConfigInfo(String config) {
        DataSet data = new DataSet().setJson(config);
        String gifts = data.records().stream().filter(row -> row.getBoolean("IsFree_"))
                .map(row -> row.getString("PartCode_") + " x" + Utils.formatFloat("#.##", Math.max(row.getDouble("Num_"), 1)))
                .collect(Collectors.joining(", "));
        return String.format(Lang.as("满 %s 元赠：%s"), Utils.formatFloat("#.##", data.head().getDouble("Amount_")), gifts);
    }

    /** Adds the chosen gift rows (IsSelect; all gift rows when none is chosen) as lines of price 0. */
    @Override
    public void process(String code, int it, String subject, String config, String tbNo) {
        List<DataRow> gifts = new DataSet().setJson(config).records().stream().filter(row -> row.getBoolean("IsFree_"))
                .toList();
        boolean chosen = gifts.stream().anyMatch(row -> row.getBoolean("IsSelect"));
        for (DataRow row : gifts) {
            if (!chosen || row.getBoolean("IsSelect"))
                addLine(tbNo, row.getString("PartCode_"), "", Math.max(row.getDouble("Num_"), 1), 0, subject);
        }
        markUsed(code, it);
    }
}
