// Stand-in for the pdm module's categories: lists, adds and deletes the corp's categories (objtype, codes grow by 4 characters a level).
package site.diteng.pdm;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;

@Component
@Scope("prototype")
public class TAppObjType extends CustomService {

    /** The children of head PCode_, or the category Code_ itself: rows Code_, Name_, Remark_, Children_. */
    public boolean GetTypeList() {
        DataRow headIn = dataIn().head();
        MysqlQuery all = types();
        for (DataRow row : all.records()) {
            String code = row.getString("Code_");
            boolean wanted = headIn.hasValue("PCode_") ? isChild(code, headIn.getString("PCode_"))
                    : code.equals(headIn.getString("Code_"));
            if (wanted)
                dataOut().append().current().copyValues(row);
        }
        for (DataRow item : dataOut().records())
            item.setValue("Children_", all.records().stream().filter(row -> isChild(row.getString("Code_"),
                    item.getString("Code_"))).count());
        return true;
    }

    /** Adds Name_ under PCode_ with the next free code of that level. */
    public boolean Append() {
        DataRow headIn = dataIn().head();
        String pCode = headIn.getString("PCode_");
        if (Utils.isEmpty(pCode))
            return fail(Lang.as("上级分类不允许为空！"));
        if (Utils.isEmpty(headIn.getString("Name_").trim()))
            return fail(Lang.as("分类名称不允许为空！"));
        int max = 0;
        MysqlQuery query = types();
        for (DataRow row : query.records()) {
            if (isChild(row.getString("Code_"), pCode))
                max = Math.max(max, Utils.strToIntDef(row.getString("Code_").substring(pCode.length()), 0));
        }
        query.append();
        query.setValue("CorpNo_", getCorpNo());
        query.setValue("Code_", pCode + String.format("%04d", max + 1));
        query.setValue("Name_", headIn.getString("Name_").trim());
        query.setValue("Remark_", headIn.getString("Remark_"));
        query.post();
        dataOut().head().setValue("Code_", query.getString("Code_"));
        return true;
    }

    /** Deletes the category Code_ (not a root) when it has no children and no customer, supplier or product is in it. */
    public boolean Delete() {
        String code = dataIn().head().getString("Code_");
        if (code.length() <= 4)
            return fail(String.format(Lang.as("分类 %s 为根分类，不允许删除！"), code));
        MysqlQuery query = types();
        if (!query.locate("Code_", code))
            return fail(String.format(Lang.as("找不到分类 %s"), code));
        if (query.records().stream().anyMatch(row -> isChild(row.getString("Code_"), code)))
            return fail(String.format(Lang.as("分类 %s 下还有子分类，不允许删除！"), code));
        for (String table : new String[] { "cusinfo", "supinfo", "PartInfo" }) {
            MysqlQuery used = new MysqlQuery(this);
            used.add("select Code_ from %s", table);
            used.addWhere().eq("CorpNo_", getCorpNo()).eq("ObjType_", code).build();
            used.setMaximum(1);
            used.openReadonly();
            if (!used.eof())
                return fail(String.format(Lang.as("分类 %s 已被使用，不允许删除！"), code));
        }
        query.delete();
        return true;
    }

    private MysqlQuery types() {
        MysqlQuery query = new MysqlQuery(this);
        query.add("select * from %s", "objtype");
        query.addWhere().eq("CorpNo_", getCorpNo()).build();
        query.add("order by Code_");
        query.open();
        return query;
    }

    private static boolean isChild(String code, String parent) {
        return code.startsWith(parent) && code.length() == parent.length() + 4;
    }
}
