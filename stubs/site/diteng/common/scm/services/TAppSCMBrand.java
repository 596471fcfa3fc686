// Stand-in for the platform's brand service: the corp's own brands (SCMSupBrand).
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
}
