// Stand-in for the trade module's sales orders: the goods of a customer's effective past orders (OrdH/OrdB), each with its last price, and a part's price for a customer.
package site.diteng.trade;

import java.util.HashSet;
import java.util.Set;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import site.diteng.common.crm.entity.CusInfoEntity.OutUPLevelEnum;
import site.diteng.common.pdm.services.price.SalesUnitPriceField;

@Component
@Scope("prototype")
public class TAppTranOD extends CustomService {
    /**
     * One row per product ordered by CusCode_ between TBDate_From and TBDate_To (Brand_, TBNo_, SearchText_ narrow it),
     * latest first: Code_, Brand_, Desc_, Spec_, Unit_, Stock_, GoodUP_ (price of the customer's level), Unit1_, Rate1_,
     * OriUP_ and TBDate_ of the last order.
     */
    public boolean Search_ODDetail() {
        DataRow headIn = dataIn().head();
        String cusCode = headIn.getString("CusCode_");
        if (Utils.isEmpty(cusCode))
            return fail(Lang.as("客户代码不允许为空！"));
        String price = priceField(cusCode);

        MysqlQuery query = new MysqlQuery(this);
        query.add("select b.PartCode_ as Code_,b.OriUP_,h.TBDate_,h.TBNo_,pi.Brand_,pi.Desc_,pi.Spec_,pi.Unit_,");
        query.add("pi.BoxUnit_ as Unit1_,pi.BoxNum_ as Rate1_,pi.%s as GoodUP_,ps.Stock_", price);
        query.add("from %s h inner join %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "OrdH", "OrdB");
        query.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=b.PartCode_", "PartInfo");
        query.add("left join %s ps on ps.CorpNo_=b.CorpNo_ and ps.Code_=b.PartCode_", "PartStock");
        SqlWhere where = query.addWhere().eq("h.CorpNo_", getCorpNo()).eq("h.CusCode_", cusCode).eq("h.Status_", 1);
        if (headIn.hasValue("TBDate_From"))
            where.gte("h.TBDate_", headIn.getFastDate("TBDate_From").toString());
        if (headIn.hasValue("TBDate_To"))
            where.lte("h.TBDate_", headIn.getFastDate("TBDate_To").toString());
        if (headIn.hasValue("Brand_"))
            where.eq("pi.Brand_", headIn.getString("Brand_"));
        if (headIn.hasValue("TBNo_"))
            where.eq("h.TBNo_", headIn.getString("TBNo_"));
        if (headIn.hasValue("SearchText_")) {
            String text = headIn.getString("SearchText_").trim();
            where.AND().like("b.PartCode_", text).or().like("pi.Desc_", text).or().like("pi.Spec_", text).AND();
        }
        where.build();
        query.add("order by h.TBDate_ desc,h.TBNo_ desc,b.It_");
        query.openReadonly();
        int max = headIn.hasValue("MaxRecord_") ? headIn.getInt("MaxRecord_") : Integer.MAX_VALUE;
        Set<String> parts = new HashSet<>();
        for (DataRow row : query.records()) {
            if (parts.size() < max && parts.add(row.getString("Code_")))
                dataOut().append().current().copyValues(row);
        }
        return true;
    }

    /** The part Code_ (one row: Code_, Desc_, Spec_, Unit_) with GoodUP_ the price of the customer CusCode_'s level. */
    public boolean SelectProduct() {
        DataRow headIn = dataIn().head();
        MysqlQuery query = new MysqlQuery(this);
        query.add("select Code_,Desc_,Spec_,Unit_,%s as GoodUP_ from %s", priceField(headIn.getString("CusCode_")),
                "PartInfo");
        query.addWhere().eq("CorpNo_", getCorpNo()).eq("Code_", headIn.getString("Code_")).build();
        dataOut().appendDataSet(query.openReadonly());
        return true;
    }

    private String priceField(String cusCode) {
        MysqlQuery cus = new MysqlQuery(this);
        cus.add("select OutUPLevel_ from %s", "cusinfo");
        cus.addWhere().eq("CorpNo_", getCorpNo()).eq("Code_", cusCode).build();
        cus.openReadonly();
        OutUPLevelEnum[] levels = OutUPLevelEnum.values();
        return new SalesUnitPriceField(this).getFieldByLevel(levels[Math.min(Math.max(cus.getInt("OutUPLevel_"), 0),
                levels.length - 1)]);
    }
}
