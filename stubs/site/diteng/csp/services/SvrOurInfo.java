// Stand-in for the central platform's corp registry: finds the corps of a name whose users include the manager's mobile.
package site.diteng.csp.services;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import site.diteng.csp.api.ApiOurInfo;

@Component
public class SvrOurInfo implements ApiOurInfo {

    @Override
    public DataSet queryByMobileAndName(IHandle handle, DataSet dataIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select distinct o.CorpNo_,o.ShortName_,o.Name_ from %s o", "ourinfo");
        query.add("inner join %s u on u.CorpNo_=o.CorpNo_", "s_userinfo");
        query.addWhere().eq("o.Name_", dataIn.head().getString("Name_"))
                .eq("u.Mobile_", dataIn.head().getString("ManagerPhone_")).build();
        query.openReadonly();
        DataSet result = new DataSet().setOk();
        result.appendDataSet(query);
        return result;
    }
}
