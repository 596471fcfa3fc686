// Stand-in for the central platform's corp options: saveOption keeps one option value of a corp in VineOptions.
package site.diteng.csp.services;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import site.diteng.csp.api.ApiVineOptions;

@Component
public class SvrVineOptions implements ApiVineOptions {

    @Override
    public DataSet saveOption(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "VineOptions");
        query.addWhere().eq("CorpNo_", headIn.getString("CorpNo_")).eq("Code_", headIn.getString("Code_")).build();
        query.open();
        if (query.eof()) {
            query.append();
            query.setValue("CorpNo_", headIn.getString("CorpNo_"));
            query.setValue("Code_", headIn.getString("Code_"));
        } else
            query.edit();
        query.setValue("Name_", headIn.getString("Name_"));
        query.setValue("Value_", headIn.getString("Value_"));
        query.post();
        return new DataSet().setState(DataSet.STATE_OK);
    }
}
