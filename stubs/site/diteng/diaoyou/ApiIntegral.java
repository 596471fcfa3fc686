// Stand-in for the fishing app's points API: the app users' anti-counterfeit checks at a shop (t_diaoyou_verify, t_diaoyou_user).
package site.diteng.diaoyou;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Lang;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;

@Component
@Scope("prototype")
public class ApiIntegral extends CustomService {

    /** Rows user_code_, Name_, Mobile_, countNum: the checks of each app user at shop CorpNo_. */
    public boolean getUserAuthenticityCount() {
        MysqlQuery query = new MysqlQuery(this);
        query.add("select v.user_code_,u.name_ as Name_,u.mobile_ as Mobile_,count(*) as countNum");
        query.add("from %s v left join %s u on u.user_code_=v.user_code_", "t_diaoyou_verify", "t_diaoyou_user");
        query.addWhere().eq("v.shop_no_", dataIn().head().getString("CorpNo_")).build();
        query.add("group by v.user_code_,u.name_,u.mobile_");
        query.openReadonly();
        dataOut().appendDataSet(query);
        return true;
    }

    /** Head user_code_, user_name_, user_mobile_; rows order_sn_ (the barcode), integral_, create_time_ of UserCode_ at shop CorpNo_. */
    public boolean getUserVerifyHistory() {
        DataRow headIn = dataIn().head();
        MysqlQuery user = new MysqlQuery(this);
        user.add("select user_code_,name_,mobile_ from %s", "t_diaoyou_user");
        user.addWhere().eq("user_code_", headIn.getString("UserCode_")).build();
        user.openReadonly();
        if (user.eof())
            return fail(String.format(Lang.as("钓友 %s 不存在"), headIn.getString("UserCode_")));
        dataOut().head().setValue("user_code_", user.getString("user_code_")).setValue("user_name_",
                user.getString("name_")).setValue("user_mobile_", user.getString("mobile_"));
        MysqlQuery query = new MysqlQuery(this);
        query.add("select order_sn_,integral_,create_time_ from %s", "t_diaoyou_verify");
        query.addWhere().eq("shop_no_", headIn.getString("CorpNo_")).eq("user_code_", headIn.getString("UserCode_")).build();
        query.add("order by create_time_ desc");
        query.openReadonly();
        dataOut().appendDataSet(query);
        return true;
    }
}
