// Stand-in for the central platform's access applications of customers: apply opens, updates and answers the application of a corp's customer in cus_apply.
package site.diteng.csp.services;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import site.diteng.csp.api.ApiCusApply;

@Component
public class SvrCusApply implements ApiCusApply {
    private static final String[] FIELDS = { "apply_status_", "cus_id_file_", "cus_contract_file_" };

    /** The application of apply_corp_ for apply_cus_code_ (made with status 0 when new), with the given fields written. */
    @Override
    public DataSet apply(IHandle handle, DataRow headIn) {
        if (headIn.getString("apply_cus_code_").isEmpty())
            return new DataSet().setMessage("客户代码不允许为空！");
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "cus_apply");
        query.addWhere().eq("apply_corp_", headIn.getString("apply_corp_"))
                .eq("apply_cus_code_", headIn.getString("apply_cus_code_")).build();
        query.open();
        if (query.eof()) {
            query.append();
            query.setValue("apply_corp_", headIn.getString("apply_corp_"));
            query.setValue("apply_cus_code_", headIn.getString("apply_cus_code_"));
            query.setValue("apply_status_", 0);
            query.setValue("create_user_", handle.getUserCode());
            query.setValue("create_time_", new Datetime());
        } else
            query.edit();
        for (String field : FIELDS) {
            if (headIn.hasValue(field))
                query.setValue(field, headIn.getValue(field));
        }
        query.setValue("update_time_", new Datetime());
        query.post();
        DataSet result = new DataSet().setOk();
        result.append().copyRecord(query.current());
        return result;
    }
}
