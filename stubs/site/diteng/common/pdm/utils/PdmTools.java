// Stand-in for the platform's product helpers: per-user category rights and the child categories of a category.
package site.diteng.common.pdm.utils;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

public class PdmTools {

    /** True when the user is limited to the categories granted in UserAccredit, i.e. has any grant there. */
    public static boolean enableUserAccredit(IHandle handle) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select ObjCode_ from %s", "UserAccredit");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("UserCode_", handle.getUserCode()).build();
        query.setMaximum(1);
        query.open();
        return !query.eof();
    }

    /** Appends the direct child categories of objType (codes one 4-character segment longer) as rows Code_ and field = name. */
    public static void getObjTypeList(IHandle handle, DataSet dataOut, String objType, String field) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select Code_,Name_ from %s", "objtype");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).build();
        query.add("order by Code_");
        query.open();
        for (DataRow row : query.records()) {
            String code = row.getString("Code_");
            if (code.length() == objType.length() + 4 && code.startsWith(objType))
                dataOut.append().setValue("Code_", code).setValue(field, row.getString("Name_"));
        }
    }
}
