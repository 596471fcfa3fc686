// Stand-in for the central platform's user management: the users of a corp (head CorpNo_) among the rows' UserCode_ (s_userinfo).
package site.diteng.csp.services;

import java.util.List;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import site.diteng.csp.api.ApiUserInfoManage;

@Component
public class SvrUserInfoManage implements ApiUserInfoManage {

    @Override
    public DataSet getUserByUserCodes(IHandle handle, DataSet dataIn) {
        List<String> codes = dataIn.records().stream().map(row -> row.getString("UserCode_")).distinct().toList();
        DataSet dataOut = new DataSet().setOk();
        if (codes.isEmpty())
            return dataOut;
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select CorpNo_,Code_ as UserCode_,Name_ as UserName_ from %s", "s_userinfo");
        query.addWhere().eq("CorpNo_", dataIn.head().getString("CorpNo_")).in("Code_", codes).build();
        query.openReadonly();
        return dataOut.appendDataSet(query);
    }
}
