// Stand-in for the logistics platform's owner service: updateCusCode binds a customer of the corp to its owner user (t_owner_info).
package site.diteng.fpl.services;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;

@Component
@Scope("prototype")
public class SvrOwnerInfo extends CustomService {

    public boolean updateCusCode() {
        DataRow headIn = dataIn().head();
        String cusCode = headIn.getString("cus_code_");
        MysqlQuery cus = new MysqlQuery(this);
        cus.add("select Code_ from %s", "cusinfo");
        cus.addWhere().eq("CorpNo_", getCorpNo()).eq("Code_", cusCode).build();
        if (cus.openReadonly().eof())
            return fail(String.format(Lang.as("客户 %s 不存在"), cusCode));
        MysqlQuery query = new MysqlQuery(this);
        query.add("select * from %s", "t_owner_info");
        query.addWhere().eq("corp_no_", getCorpNo()).eq("owner_user_code_", headIn.getString("owner_user_code_")).build();
        query.open();
        if (query.eof()) {
            query.append();
            query.setValue("corp_no_", getCorpNo());
            query.setValue("owner_user_code_", headIn.getString("owner_user_code_"));
        } else
            query.edit();
        query.setValue("cus_code_", cusCode);
        query.setValue("update_user_", getUserCode());
        query.setValue("update_time_", new Datetime());
        query.post();
        return true;
    }
}
