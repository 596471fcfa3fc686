// Stand-in for a corp's trade server supplier lookup: the supplier codes (supinfo) under which the handle's corp books another corp.
package site.diteng.trade.services;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import site.diteng.trade.api.ApiSupInfo;

@Component
public class SvrSupInfo implements ApiSupInfo {

    /** Rows Code_, ShortName_ of the suppliers linked to SupCorpNo_ (supinfo.VineCorp_). */
    @Override
    public DataSet getSupInfoBySupCorpNo(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select Code_,ShortName_ from %s", "supinfo");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("VineCorp_", headIn.getString("SupCorpNo_"))
                .eq("Disable_", false).build();
        query.openReadonly();
        return new DataSet().appendDataSet(query).setOk();
    }
}
