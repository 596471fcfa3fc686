// Stand-in for the platform's brand service: the corp's own brands (SCMSupBrand) and those it shares with a customer corp.
package site.diteng.common.scm.services;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;

@Component
@Scope("prototype")
public class TAppSCMBrand extends CustomService {

    /** Rows Brand_ in the corp's order. */
    public boolean Search_Brand() {
        MysqlQuery query = new MysqlQuery(this);
        query.add("select Brand_ from %s", "SCMSupBrand");
        query.addWhere().eq("CorpNo_", getCorpNo()).eq("Disable_", false).build();
        query.add("order by It_,Brand_");
        dataOut().appendDataSet(query.openReadonly());
        return true;
    }

    /** The brands shared with the customer corp CusCorpNo_ (ShareMode_ 2, or 1 and granted in CusShareBrand): rows Brand_. */
    public boolean getShareBrand() {
        MysqlQuery query = new MysqlQuery(this);
        query.add("select b.Brand_ from %s b", "SCMSupBrand");
        query.addWhere().eq("b.CorpNo_", getCorpNo()).eq("b.Disable_", false).AND().eq("b.ShareMode_", 2).or()
                .eq("b.ShareMode_", 1).add("exists (select * from CusShareBrand c where c.CorpNo_=b.CorpNo_"
                        + " and c.Brand_=b.Brand_ and c.CusCode_=?)", dataIn().head().getString("CusCorpNo_")).build();
        query.add("order by b.It_,b.Brand_");
        dataOut().appendDataSet(query.openReadonly());
        return true;
    }
}
