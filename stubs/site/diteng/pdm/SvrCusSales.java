// Stand-in for the pdm module's responsible salesmen of a customer: lists, adds and removes the customer's CusSales rows.
package site.diteng.pdm;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import site.diteng.common.admin.services.cache.UserList;

@Component
@Scope("prototype")
public class SvrCusSales extends CustomService {

    /** The salesmen of the customer CusCode by level, with SalesName_, AppName and UpdateName. */
    public boolean download() {
        MysqlQuery query = open(dataIn().head().getString("CusCode"), null);
        UserList userList = SpringBean.get(UserList.class);
        for (DataRow row : query.records()) {
            DataRow item = dataOut().append().current();
            item.copyValues(row);
            item.setValue("SalesName_", userList.getName(row.getString("SalesCode_")));
            item.setValue("AppName", userList.getName(row.getString("AppUser_")));
            item.setValue("UpdateName", userList.getName(row.getString("UpdateUser_")));
        }
        return true;
    }

    /** Adds each row's salesman to its customer with the head's status_; a user unknown or already listed is refused. */
    public boolean append() {
        int status = dataIn().head().getInt("status_");
        UserList userList = SpringBean.get(UserList.class);
        for (DataRow row : dataIn().records()) {
            String salesCode = row.getString("SalesCode_");
            if (userList.get(salesCode).isEmpty())
                return fail(String.format(Lang.as("找不到业务人员 %s"), salesCode));
            MysqlQuery query = open(row.getString("CusCode_"), salesCode);
            if (!query.eof())
                return fail(String.format(Lang.as("业务人员 %s 已是该客户的责任业务！"), salesCode));
            query.append();
            query.setValue("CorpNo_", getCorpNo());
            query.setValue("CusCode_", row.getString("CusCode_"));
            query.setValue("SalesCode_", salesCode);
            query.setValue("Level_", row.getInt("Level_"));
            query.setValue("Source_", row.getValue("Source_") instanceof Enum<?> item ? item.ordinal() : row.getInt("Source_"));
            query.setValue("Status_", status);
            query.setValue("Remark_", row.getString("Remark_"));
            query.setValue("AppUser_", getUserCode());
            query.setValue("AppDate_", new Datetime());
            query.setValue("UpdateUser_", getUserCode());
            query.setValue("UpdateDate_", new Datetime());
            query.post();
        }
        return true;
    }

    /** Removes the salesman SalesCode_ from the customer CusCode_. */
    public boolean delete() {
        DataRow headIn = dataIn().head();
        MysqlQuery query = open(headIn.getString("CusCode_"), headIn.getString("SalesCode_"));
        if (query.eof())
            return fail(String.format(Lang.as("找不到责任业务 %s"), headIn.getString("SalesCode_")));
        query.delete();
        return true;
    }

    private MysqlQuery open(String cusCode, String salesCode) {
        MysqlQuery query = new MysqlQuery(this);
        query.add("select * from %s", "CusSales");
        var where = query.addWhere().eq("CorpNo_", getCorpNo()).eq("CusCode_", cusCode);
        if (salesCode != null)
            where.eq("SalesCode_", salesCode);
        where.build();
        query.add("order by Level_,UID_");
        query.open();
        return query;
    }
}
