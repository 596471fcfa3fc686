// Stand-in for the pdm module's product collector: the goods a user gathered for a document (t_part_catalog), and adding to them.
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
public class TAppPartCatalog extends CustomService {

    /** The user's gathered goods: rows PartCode_, Num_, IsFree_. */
    public boolean getShoppingDetail() {
        MysqlQuery query = open();
        query.setReadonly(true);
        for (DataRow row : query.records())
            dataOut().append().setValue("PartCode_", row.getString("part_code_")).setValue("Num_", row.getDouble("num_"))
                    .setValue("IsFree_", row.getBoolean("is_free_"));
        return true;
    }

    /** Adds each row's PartCode_ with Num_ (as a gift when head IsFree_) to the user's gathered goods (page script postPartCode). */
    public boolean appendShopping() {
        boolean isFree = dataIn().head().getBoolean("IsFree_");
        if (dataIn().eof())
            return fail(Lang.as("请先选择商品！"));
        MysqlQuery query = open();
        for (DataRow row : dataIn().records()) {
            String partCode = row.getString("PartCode_");
            double num = row.getDouble("Num_");
            if (Utils.isEmpty(partCode) || num <= 0)
                return fail(Lang.as("商品料号与数量不允许为空！"));
            if (query.locate("part_code_;is_free_", partCode, isFree)) {
                query.edit();
                query.setValue("num_", query.getDouble("num_") + num);
            } else {
                query.append();
                query.setValue("corp_no_", getCorpNo());
                query.setValue("user_code_", getUserCode());
                query.setValue("part_code_", partCode);
                query.setValue("is_free_", isFree);
                query.setValue("num_", num);
            }
            query.post();
        }
        return true;
    }

    private MysqlQuery open() {
        MysqlQuery query = new MysqlQuery(this);
        query.add("select * from %s", "t_part_catalog");
        query.addWhere().eq("corp_no_", getCorpNo()).eq("user_code_", getUserCode()).build();
        query.open();
        return query;
    }
}
