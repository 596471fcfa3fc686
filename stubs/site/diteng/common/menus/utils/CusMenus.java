// Stand-in for the platform's ordered menus: whether the corp has ordered a menu (a row in s_cus_menus).
package site.diteng.common.menus.utils;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

public class CusMenus {

    public static boolean isOrderMenu(IHandle handle, String menuCode) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select Code_ from %s", "s_cus_menus");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Code_", menuCode).build();
        query.open();
        return !query.eof();
    }
}
