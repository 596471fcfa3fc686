// Stand-in for the central platform's user registry: the users of a corp, a user by mobile and a user code by UID_ (s_userinfo).
package site.diteng.csp.services;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import site.diteng.csp.api.ApiUserInfo;

@Component
public class SvrUserInfo implements ApiUserInfo {

    @Override
    public DataSet getCodeByUID(IHandle handle, DataSet dataIn) {
        return users(handle, "CorpNo_", dataIn.head().getString("CorpNo_"), "UID_", dataIn.head().getString("UID_"));
    }

    @Override
    public DataSet listUsers(IHandle handle, DataSet dataIn) {
        return users(handle, "CorpNo_", handle.getCorpNo());
    }

    @Override
    public DataSet getUserInfoByMobile(IHandle handle, DataSet dataIn) {
        return users(handle, "Mobile_", dataIn.head().getString("Mobile_"));
    }

    private static DataSet users(IHandle handle, String... filters) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select CorpNo_,Code_,Name_,Mobile_ from %s", "s_userinfo");
        var where = query.addWhere();
        for (int i = 0; i < filters.length; i += 2)
            where.eq(filters[i], filters[i + 1]);
        where.build();
        query.add("order by Code_");
        query.openReadonly();
        return new DataSet().setOk().appendDataSet(query);
    }
}
