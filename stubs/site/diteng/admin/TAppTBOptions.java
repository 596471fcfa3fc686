// Stand-in for the admin module's document-type options: whether documents of a type go through sign-off (TBOptions).
package site.diteng.admin;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.IService;

@Component
public class TAppTBOptions implements IService {

    /** Head WorkFlowEnabled_: the corp's option of the type tb (off when it has none). */
    public DataSet workflowEnabled(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select WorkFlowEnabled_ from %s", "TBOptions");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TB_", headIn.getString("tb")).build();
        query.openReadonly();
        DataSet dataOut = new DataSet().setState(DataSet.STATE_OK);
        dataOut.head().setValue("WorkFlowEnabled_", !query.eof() && query.getBoolean("WorkFlowEnabled_"));
        return dataOut;
    }
}
