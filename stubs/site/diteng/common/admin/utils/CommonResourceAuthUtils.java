// Stand-in for the platform's customer data scope: drops the rows whose customer the user may not see (own CusSales links unless ShowAllCus; UserAccredit classes when enabled).
package site.diteng.common.admin.utils;

import java.util.HashSet;
import java.util.Set;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import site.diteng.common.admin.services.options.user.ShowAllCus;
import site.diteng.common.pdm.utils.PdmTools;

public class CommonResourceAuthUtils {

    public static void hookUnauthorizedCus(IHandle handle, DataSet dataSet, String cusField) {
        boolean showAll = ShowAllCus.isOn(handle);
        boolean accredit = PdmTools.enableUserAccredit(handle);
        if (showAll && !accredit)
            return;
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select c.Code_ from %s c", "cusinfo");
        if (!showAll)
            query.add("join %s s on s.CorpNo_=c.CorpNo_ and s.CusCode_=c.Code_", "CusSales");
        if (accredit)
            query.add("join %s u on u.CorpNo_=c.CorpNo_ and left(c.ObjType_,length(u.ObjCode_))=u.ObjCode_",
                    "UserAccredit");
        var where = query.addWhere().eq("c.CorpNo_", handle.getCorpNo());
        if (!showAll)
            where.eq("s.SalesCode_", handle.getUserCode());
        if (accredit)
            where.eq("u.UserCode_", handle.getUserCode());
        where.build();
        query.open();
        Set<String> allowed = new HashSet<>();
        while (query.fetch())
            allowed.add(query.getString("Code_"));
        // in memory only: the rows stay in their table
        dataSet.records().removeIf(row -> !allowed.contains(row.getString(cusField)));
        dataSet.first();
    }
}
