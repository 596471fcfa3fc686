// Stand-in for the platform's menu list: the sample data set up for a menu card, from s_sys_menu_sample.
package site.diteng.common.admin.other;

import java.util.Optional;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

public class SysMenuList {

    public Optional<DataSet> getSampleData(IHandle handle, String menuCode) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select Data_ from %s", "s_sys_menu_sample");
        query.addWhere().eq("Code_", menuCode).build();
        query.open();
        if (query.eof() || query.getString("Data_").isEmpty())
            return Optional.empty();
        return Optional.of(new DataSet().setJson(query.getString("Data_")));
    }
}
