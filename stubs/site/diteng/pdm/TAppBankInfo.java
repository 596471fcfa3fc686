// Stand-in for the pdm module's bank accounts: the corp's default account (BankInfo, Default_).
package site.diteng.pdm;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.Lang;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;

@Component
@Scope("prototype")
public class TAppBankInfo extends CustomService {

    /** Head Code_ and Name_ of the default account. */
    public boolean getDefBank() {
        MysqlQuery query = new MysqlQuery(this);
        query.add("select Code_,Name_ from %s", "BankInfo");
        query.addWhere().eq("CorpNo_", getCorpNo()).eq("Default_", true).build();
        query.openReadonly();
        if (query.eof())
            return fail(Lang.as("没有设置默认银行账户，请先设置！"));
        dataOut().head().copyValues(query.current());
        return true;
    }
}
