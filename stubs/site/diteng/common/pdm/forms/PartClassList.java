// Stand-in for the platform's product categories: the first-level categories used by a corp's products.
package site.diteng.common.pdm.forms;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

public class PartClassList {

    public static List<Class1Record> getClass1(IHandle handle, String corpNo) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select distinct Class1_ from PartInfo");
        query.addWhere().eq("CorpNo_", corpNo).neq("Class1_", "").build();
        query.add("order by Class1_");
        query.open();
        List<Class1Record> items = new ArrayList<>();
        while (query.fetch())
            items.add(new Class1Record(query.getString("Class1_")));
        return items;
    }
}
