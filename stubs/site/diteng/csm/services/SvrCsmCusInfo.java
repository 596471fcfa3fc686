// Stand-in for the cloud warehouse's customer service: syncCustomer keeps the customers a corp sends (head CorpNo_) in csm_cusinfo of the warehouse corp.
package site.diteng.csm.services;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;

@Component
@Scope("prototype")
public class SvrCsmCusInfo extends CustomService {
    private static final String[] FIELDS = { "ShortName_", "Name_", "Contact_", "Mobile_", "Address_", "SalesName_" };

    public boolean syncCustomer() {
        String fromCorp = dataIn().head().getString("CorpNo_");
        if (fromCorp.isEmpty())
            return fail("CorpNo_ 不允许为空");
        for (DataRow row : dataIn().records()) {
            MysqlQuery query = new MysqlQuery(this);
            query.add("select * from %s", "csm_cusinfo");
            query.addWhere().eq("CorpNo_", getCorpNo()).eq("FromCorp_", fromCorp).eq("Code_", row.getString("Code_"))
                    .build();
            query.open();
            if (query.eof()) {
                query.append();
                query.setValue("CorpNo_", getCorpNo());
                query.setValue("FromCorp_", fromCorp);
                query.setValue("Code_", row.getString("Code_"));
            } else
                query.edit();
            for (String field : FIELDS)
                query.setValue(field, row.getString(field));
            query.setValue("SyncDate_", new Datetime());
            query.post();
        }
        return true;
    }
}
