// Stand-in for a corp's product service of part mapping: keeps the supplier's part for one of its own parts (part_sup).
package site.diteng.common.pdm.services;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;

@Component
@Scope("prototype")
public class ApiCusPart extends CustomService {

    /** Maps own PartCode_ to SupPart_ of supplier SupCorpNo_ (booked as SupCode_), replacing an earlier mapping. */
    public boolean appendPart_Sup() {
        DataRow headIn = dataIn().head();
        MysqlQuery query = new MysqlQuery(this);
        query.add("select * from %s", "part_sup");
        query.addWhere().eq("CorpNo_", getCorpNo()).eq("SupCorpNo_", headIn.getString("SupCorpNo_"))
                .eq("PartCode_", headIn.getString("PartCode_")).build();
        query.open();
        if (query.eof()) {
            query.append();
            query.setValue("CorpNo_", getCorpNo());
            query.setValue("SupCorpNo_", headIn.getString("SupCorpNo_"));
            query.setValue("PartCode_", headIn.getString("PartCode_"));
        } else
            query.edit();
        query.setValue("SupCode_", headIn.getString("SupCode_"));
        query.setValue("SupPart_", headIn.getString("SupPart_"));
        query.setValue("Remark_", headIn.getString("Remark_"));
        query.setValue("AppUser_", getUserCode());
        query.setValue("AppDate_", new Datetime());
        query.post();
        return true;
    }
}
