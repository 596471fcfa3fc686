// Stand-in for the central platform's user options: SaveUserOptions keeps the rows' option values of a user in UserOptions.
package site.diteng.csp.services;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import site.diteng.csp.api.ApiUserOption;

@Component
public class SvrUserOption implements ApiUserOption {

    @Override
    public DataSet SaveUserOptions(IHandle handle, DataSet dataIn) {
        String userCode = dataIn.head().getString("UserCode");
        for (DataRow row : dataIn.records()) {
            MysqlQuery query = new MysqlQuery(handle);
            query.add("select * from %s", "UserOptions");
            query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("UserCode_", userCode)
                    .eq("Code_", row.getString("Code_")).build();
            query.open();
            if (query.eof()) {
                query.append();
                query.setValue("CorpNo_", handle.getCorpNo());
                query.setValue("UserCode_", userCode);
                query.setValue("Code_", row.getString("Code_"));
            } else
                query.edit();
            query.setValue("Value_", row.getString("Value_"));
            query.post();
        }
        return new DataSet().setState(DataSet.STATE_OK);
    }
}
