// Stand-in for the fishing app's points service: each app user's points earned, spent and left at a shop, and the records (t_diaoyou_integral, t_diaoyou_user).
package site.diteng.diaoyou;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;

@Component
@Scope("prototype")
public class SvrCollect extends CustomService {

    /** Rows Code_ (= user_code_), Name_, Mobile_, integral_income_/_expend_/_balance_ of shop shop_no_, matched on SearchText_. */
    public boolean loadIntegral() {
        DataRow headIn = dataIn().head();
        MysqlQuery query = new MysqlQuery(this);
        query.add("select u.user_code_ as Code_,u.user_code_,u.name_ as Name_,u.mobile_ as Mobile_,");
        query.add("sum(case when i.category_=0 then i.integral_ else 0 end) as integral_income_,");
        query.add("sum(case when i.category_=1 then i.integral_ else 0 end) as integral_expend_");
        query.add("from %s i inner join %s u on u.user_code_=i.user_code_", "t_diaoyou_integral", "t_diaoyou_user");
        var where = query.addWhere().eq("i.shop_no_", headIn.getString("shop_no_"));
        if (headIn.hasValue("SearchText_"))
            where.AND().like("u.user_code_", headIn.getString("SearchText_")).or()
                    .like("u.name_", headIn.getString("SearchText_")).or()
                    .like("u.mobile_", headIn.getString("SearchText_"));
        where.build();
        query.add("group by u.user_code_,u.name_,u.mobile_");
        query.openReadonly();
        for (DataRow row : query.records())
            dataOut().append().current().copyValues(row)
                    .setValue("integral_balance_", row.getDouble("integral_income_") - row.getDouble("integral_expend_"));
        return true;
    }

    /** The points records of user_code_ at shop shop_no_, of category_ (0 earned, 1 spent) when given, matched on SearchText_. */
    public boolean list() {
        DataRow headIn = dataIn().head();
        MysqlQuery query = new MysqlQuery(this);
        query.add("select create_time_,remark_,integral_,order_sn_,category_ from %s", "t_diaoyou_integral");
        var where = query.addWhere().eq("shop_no_", headIn.getString("shop_no_")).eq("user_code_",
                headIn.getString("user_code_"));
        if (headIn.hasValue("category_"))
            where.eq("category_", headIn.getInt("category_"));
        if (headIn.hasValue("SearchText_"))
            where.AND().like("remark_", headIn.getString("SearchText_")).or()
                    .like("order_sn_", headIn.getString("SearchText_"));
        where.build();
        query.add("order by create_time_ desc");
        query.openReadonly();
        dataOut().appendDataSet(query);
        return true;
    }
}
