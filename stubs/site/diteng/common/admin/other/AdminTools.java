// Stand-in for the platform's admin helpers: a corp's book image (ourinfo.BookImage_), else the given default.
package site.diteng.common.admin.other;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

public class AdminTools {

    public static String getBookImage(IHandle handle, String corpNo, String defaultImage) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select BookImage_ from %s", "ourinfo");
        query.addWhere().eq("CorpNo_", corpNo).build();
        query.open();
        return query.eof() || query.getString("BookImage_").isEmpty() ? defaultImage : query.getString("BookImage_");
    }
}
