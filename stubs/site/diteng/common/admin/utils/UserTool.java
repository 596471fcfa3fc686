// Stand-in for the platform's user helpers: the first user (lowest code) of a corp, "" when it has none.
package site.diteng.common.admin.utils;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

public class UserTool {

    public static String getFirstUserCode(IHandle handle, String corpNo) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select Code_ from %s", "s_userinfo");
        query.addWhere().eq("CorpNo_", corpNo).build();
        query.add("order by Code_");
        query.setMaximum(1);
        query.open();
        return query.eof() ? "" : query.getString("Code_");
    }
}
