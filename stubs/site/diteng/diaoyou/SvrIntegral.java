// Stand-in for the fishing app's points ledger: grants a user points for a source order and takes them back (t_diaoyou_integral).
package site.diteng.diaoyou;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;

@Component
@Scope("prototype")
public class SvrIntegral extends CustomService {

    /** Grants integral_ points (remark_) for order_sn_; a second grant for the same order_sn_ replaces the first. */
    public boolean append() {
        DataRow headIn = dataIn().head();
        MysqlQuery query = income(headIn);
        if (query.eof()) {
            query.append();
            query.setValue("shop_no_", headIn.getString("shop_no_"));
            query.setValue("user_code_", headIn.getString("user_code_"));
            query.setValue("order_sn_", headIn.getString("order_sn_"));
            query.setValue("category_", 0);
        }
        query.setValue("integral_", headIn.getInt("integral_"));
        query.setValue("remark_", headIn.getString("remark_"));
        query.setValue("create_time_", new Datetime());
        query.post();
        return true;
    }

    /** Takes back the points granted for order_sn_ (none granted: nothing to do). */
    public boolean recycleIncome() {
        MysqlQuery query = income(dataIn().head());
        while (query.fetch())
            query.delete();
        return true;
    }

    private MysqlQuery income(DataRow headIn) {
        MysqlQuery query = new MysqlQuery(this);
        query.add("select * from %s", "t_diaoyou_integral");
        query.addWhere().eq("shop_no_", headIn.getString("shop_no_")).eq("user_code_", headIn.getString("user_code_"))
                .eq("order_sn_", headIn.getString("order_sn_")).eq("category_", 0).build();
        query.open();
        return query;
    }
}
