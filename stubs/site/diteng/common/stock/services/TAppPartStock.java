// Stand-in for the platform's product stock service: picks products of the corp (PartInfo with PartStock) by the filters given, re-categorises them.
package site.diteng.common.stock.services;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import site.diteng.common.admin.services.options.corp.AvailableStockOption;

@Component
@Scope("prototype")
public class TAppPartStock extends CustomService {

    /** Products for a picker: Code_, Desc_, Spec_, Brand_, Class1-3_, Unit_, Stock_ (available stock when the corp's
     * option says so), Unit1_/Rate1_ (box unit and size); Stock_ true keeps those with stock. */
    public boolean SelectProduct() {
        DataRow headIn = dataIn().head();
        String stock = AvailableStockOption.isOn(this) ? "ps.AvaiStock_" : "ps.Stock_";
        dataOut().appendDataSet(open(headIn, stock, headIn.getBoolean("Stock_")));
        return true;
    }

    /** Products by code or filters, with a count in head message. */
    public boolean download() {
        MysqlQuery query = open(dataIn().head(), "ps.Stock_", false);
        dataOut().appendDataSet(query);
        dataOut().head().setValue("message", String.format(Lang.as("共找到 %d 个商品"), query.size()));
        return true;
    }

    /** Moves every product of the rows (Code_) into the head's category ObjType_. */
    public boolean UpdateObjType() {
        for (DataRow item : dataIn().records()) {
            MysqlQuery query = new MysqlQuery(this);
            query.add("select * from %s", "PartInfo");
            query.addWhere().eq("CorpNo_", getCorpNo()).eq("Code_", item.getString("Code_")).build();
            query.open();
            if (query.eof())
                return fail(String.format(Lang.as("找不到商品 %s"), item.getString("Code_")));
            query.edit();
            query.setValue("ObjType_", dataIn().head().getString("ObjType_"));
            query.post();
        }
        return true;
    }

    private MysqlQuery open(DataRow headIn, String stockField, boolean inStock) {
        MysqlQuery query = new MysqlQuery(this);
        query.add("select pi.Code_,pi.Desc_,pi.Spec_,pi.Brand_,pi.Class1_,pi.Class2_,pi.Class3_,pi.Unit_,");
        query.add("ifnull(%s,0) as Stock_,pi.BoxUnit_ as Unit1_,pi.BoxNum_ as Rate1_ from PartInfo pi", stockField);
        query.add("left join PartStock ps on ps.CorpNo_=pi.CorpNo_ and ps.Code_=pi.Code_");
        SqlWhere where = query.addWhere().eq("pi.CorpNo_", getCorpNo());
        for (String field : new String[] { "Code_", "Brand_", "Class1_", "Class2_", "Class3_" }) {
            if (headIn.hasValue(field))
                where.eq("pi." + field, headIn.getString(field));
        }
        if (inStock)
            where.add("ifnull(" + stockField + ",0)<>0");
        for (String field : new String[] { "Desc_", "Spec_" }) {
            if (headIn.hasValue(field))
                where.like("pi." + field, headIn.getString(field));
        }
        if (headIn.hasValue("SearchText_")) {
            where.AND();
            String[] fields = { "pi.Code_", "pi.Desc_", "pi.Spec_", "pi.Brand_", "pi.PYCode_", "pi.Barcode_" };
            for (int i = 0; i < fields.length; i++) {
                if (i > 0)
                    where.or();
                where.like(fields[i], headIn.getString("SearchText_"));
            }
        }
        where.build();
        query.add("order by pi.Brand_,pi.Class1_,pi.Code_");
        if (headIn.getInt("MaxRecord_") > 0)
            query.setMaximum(headIn.getInt("MaxRecord_"));
        return query.openReadonly();
    }
}
