// Stand-in for the platform's corp group: a corp is a group's head when other ourinfo rows name it as ParentCorp_, a branch when it names one.
package site.diteng.common.admin.services;

import java.util.LinkedHashMap;
import java.util.Map;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

public class CompanyGroupInfo {
    private final IHandle handle;

    public CompanyGroupInfo(IHandle handle) {
        this.handle = handle;
    }

    public boolean isChildCorp() {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select ParentCorp_ from %s", "ourinfo");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).build();
        query.open();
        String parent = query.eof() ? "" : query.getString("ParentCorp_");
        return !parent.isEmpty() && !parent.equals(handle.getCorpNo());
    }

    public boolean isGroupCorp() {
        return !getChildCorps(handle, handle.getCorpNo()).isEmpty();
    }

    /** The branches of the group head corpNo: corp number to short name. */
    public static Map<String, String> getChildCorps(IHandle handle, String corpNo) {
        Map<String, String> items = new LinkedHashMap<>();
        if (corpNo == null || corpNo.isEmpty())
            return items;
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select CorpNo_,ShortName_ from %s", "ourinfo");
        query.addWhere().eq("ParentCorp_", corpNo).build();
        query.open();
        while (query.fetch()) {
            if (!corpNo.equals(query.getString("CorpNo_")))
                items.put(query.getString("CorpNo_"), query.getString("ShortName_"));
        }
        return items;
    }
}
