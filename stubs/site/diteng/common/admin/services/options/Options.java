// Stand-in for the platform's option storage: a corp's option value (VineOptions) or a user's (UserOptions), "" when unset.
package site.diteng.common.admin.services.options;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

public class Options {

    public static String corp(IHandle handle, String corpNo, String key) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select Value_ from %s", "VineOptions");
        query.addWhere().eq("CorpNo_", corpNo).eq("Code_", key).build();
        query.open();
        return query.eof() ? "" : query.getString("Value_");
    }

    public static String user(IHandle handle, String userCode, String key) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select Value_ from %s", "UserOptions");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("UserCode_", userCode).eq("Code_", key).build();
        query.open();
        return query.eof() ? "" : query.getString("Value_");
    }

    public static boolean isOn(String value) {
        return "on".equalsIgnoreCase(value) || "1".equals(value) || "true".equalsIgnoreCase(value);
    }
}
