// Stand-in for the pdm module's promotion packs (SP, SalesPromotionH/B): those in effect for a customer corp's price level that hold a part, and one pack's lines.
package site.diteng.pdm;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Lang;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;

@Component
@Scope("prototype")
public class TAppTranSP extends CustomService {

    /** The packs of the customer corp CusCorpNo_ holding the part PartCode_: rows TBNo_, SPType_ (0 single discount, else combination). */
    public boolean GetSupSPPart() {
        DataRow headIn = dataIn().head();
        MysqlQuery query = packs("distinct h.TBNo_,h.SPType_");
        query.add("inner join %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_ and b.Final_=1", "SalesPromotionB");
        query.addWhere().eq("h.CorpNo_", getCorpNo()).eq("c.VineCorp_", headIn.getString("CusCorpNo_"))
                .eq("b.PartCode_", headIn.getString("PartCode_")).eq("h.Final_", true).add("h.EndDate_>=now()").build();
        dataOut().appendDataSet(query.add("order by h.TBNo_").openReadonly());
        return true;
    }

    /** The pack TBNo_ of the customer corp CusCorpNo_: head Subject_, Remark_, SPType_; lines with the part's Desc_, Spec_, Unit_. */
    public boolean GetSupSPDetail() {
        DataRow headIn = dataIn().head();
        MysqlQuery head = packs("h.Subject_,h.Remark_,h.SPType_");
        head.addWhere().eq("h.CorpNo_", getCorpNo()).eq("c.VineCorp_", headIn.getString("CusCorpNo_"))
                .eq("h.TBNo_", headIn.getString("TBNo_")).build();
        if (head.openReadonly().eof())
            return fail(String.format(Lang.as("促销包 %s 不存在！"), headIn.getString("TBNo_")));
        dataOut().head().copyValues(head.current());
        MysqlQuery lines = new MysqlQuery(this);
        lines.add("select b.It_,b.PartCode_,b.Discount_,b.OriUP_,b.IsSpare_,p.Desc_,p.Spec_,p.Unit_ from %s b", "SalesPromotionB");
        lines.add("left join %s p on p.CorpNo_=b.CorpNo_ and p.Code_=b.PartCode_", "PartInfo");
        lines.addWhere().eq("b.CorpNo_", getCorpNo()).eq("b.TBNo_", headIn.getString("TBNo_")).eq("b.Final_", true).build();
        dataOut().appendDataSet(lines.add("order by b.It_").openReadonly());
        return true;
    }

    // the packs priced at the level of the customer record (cusinfo of the customer corp)
    private MysqlQuery packs(String fields) {
        MysqlQuery query = new MysqlQuery(this);
        query.add("select %s from %s h", fields, "SalesPromotionH");
        query.add("inner join %s c on c.CorpNo_=h.CorpNo_ and c.OutUPLevel_=h.PriceType_", "cusinfo");
        return query;
    }
}
