// Stand-in for the fishing app's login history: the app logins at the signed-in corp's shop (t_diaoyou_login, t_diaoyou_user).
package site.diteng.diaoyou;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;

@Component
@Scope("prototype")
public class SvrLoginHistory extends CustomService {

    /** Rows Code_, Name_, Mobile_, number_ (logins from date_from_ to date_to_), matched on SearchText_. */
    public boolean search() {
        DataRow headIn = dataIn().head();
        MysqlQuery query = new MysqlQuery(this);
        query.add("select l.user_code_ as Code_,u.name_ as Name_,u.mobile_ as Mobile_,count(*) as number_");
        query.add("from %s l left join %s u on u.user_code_=l.user_code_", "t_diaoyou_login", "t_diaoyou_user");
        SqlWhere where = range(query, headIn);
        if (where == null)
            return false;
        if (headIn.hasValue("SearchText_"))
            where.AND().like("l.user_code_", headIn.getString("SearchText_")).or()
                    .like("u.name_", headIn.getString("SearchText_")).or()
                    .like("u.mobile_", headIn.getString("SearchText_"));
        where.build();
        query.add("group by l.user_code_,u.name_,u.mobile_ order by number_ desc");
        query.openReadonly();
        dataOut().appendDataSet(query);
        return true;
    }

    /** The logins of user_code_ from date_from_ to date_to_, latest first. */
    public boolean list() {
        DataRow headIn = dataIn().head();
        MysqlQuery query = new MysqlQuery(this);
        query.add("select u.name_ as Name_,u.mobile_ as Mobile_,l.clientIP_,l.Country_,l.Region_,l.City_,l.Isp_,");
        query.add("l.LoginTime_,l.LogoutTime_ from %s l left join %s u on u.user_code_=l.user_code_", "t_diaoyou_login",
                "t_diaoyou_user");
        SqlWhere where = range(query, headIn);
        if (where == null)
            return false;
        where.eq("l.user_code_", headIn.getString("user_code_")).build();
        query.add("order by l.LoginTime_ desc");
        query.openReadonly();
        dataOut().appendDataSet(query);
        return true;
    }

    /** The shop and date conditions; null (and the message) when a date is missing. */
    private SqlWhere range(MysqlQuery query, DataRow headIn) {
        if (!headIn.hasValue("date_from_") || !headIn.hasValue("date_to_")) {
            fail(Lang.as("起始时间和截止时间不允许为空"));
            return null;
        }
        return query.addWhere().eq("l.shop_no_", getCorpNo()).between("l.LoginTime_",
                headIn.getFastDate("date_from_").toDayStart(), headIn.getFastDate("date_to_").toDayEnd());
    }
}
