// Stand-in for the platform's customer service: reads one cusinfo row, adds, modifies, enables/disables, confirms and re-categorises customers of the handle's corp.
package site.diteng.common.crm.services;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import site.diteng.common.admin.utils.PyIme;
import site.diteng.common.crm.other.CusNotFindException;

@Component
@Scope("prototype")
public class TAppCusInfo extends CustomService {

    public boolean DownloadSingle() throws DataValidateException {
        String code = dataIn().head().getString("Code_");
        MysqlQuery query = new MysqlQuery(this);
        query.add("select * from %s", "cusinfo");
        query.addWhere().eq("CorpNo_", getCorpNo()).eq("Code_", code).build();
        query.open();
        DataValidateException.stopRun(Lang.as("客户不存在：") + code, query.eof());
        dataOut().head().copyValues(query.current());
        return true;
    }

    /** Adds the head as a new customer with the next code "Cnnnnn"; a short name already in use is refused. */
    public boolean Append() throws DataValidateException {
        DataRow headIn = dataIn().head();
        String shortName = headIn.getString("ShortName_").trim();
        DataValidateException.stopRun(Lang.as("客户简称不能为空！"), shortName.isEmpty());
        MysqlQuery same = new MysqlQuery(this);
        same.add("select Code_ from %s", "cusinfo");
        same.addWhere().eq("CorpNo_", getCorpNo()).eq("ShortName_", shortName).build();
        same.open();
        if (!same.eof()) {
            dataOut().setMessage(String.format(Lang.as("客户简称 %s 已存在，不允许重复建立！"), shortName));
            return false;
        }
        if (headIn.getBoolean("ValidateRepeatCus") && existsSimilar(headIn)) {
            dataOut().head().setValue("ExistsRepeatCus", true);
            dataOut().setMessage(String.format(Lang.as("同一地区已有与 %s 相似的客户资料"), shortName));
            return false;
        }
        String code = nextCode();
        MysqlQuery query = new MysqlQuery(this);
        query.add("select * from %s", "cusinfo");
        query.addWhere().eq("CorpNo_", getCorpNo()).eq("Code_", code).build();
        query.open();
        query.append();
        for (String field : headIn.items().keySet()) {
            if (headIn.hasValue(field))
                query.setValue(field, headIn.getValue(field));
        }
        query.setValue("CorpNo_", getCorpNo());
        query.setValue("Code_", code);
        query.setValue("ShortName_", shortName);
        if (!headIn.hasValue("Name_"))
            query.setValue("Name_", shortName);
        query.setValue("PYCode_", PyIme.GetShortCode(shortName));
        query.setValue("Final_", headIn.getBoolean("Final_"));
        query.setValue("Disable_", false);
        query.setValue("AppUser_", getUserCode());
        query.setValue("AppDate_", new Datetime());
        query.setValue("UpdateUser_", getUserCode());
        query.setValue("UpdateDate_", new Datetime());
        query.post();

        // the customer's responsible salesman: the one given, else the user who adds it
        String salesCode = headIn.hasValue("SalesCode_") ? headIn.getString("SalesCode_") : getUserCode();
        MysqlQuery sales = new MysqlQuery(this);
        sales.add("select * from %s", "CusSales");
        sales.addWhere().eq("CorpNo_", getCorpNo()).eq("CusCode_", code).build();
        sales.open();
        sales.append();
        sales.setValue("CorpNo_", getCorpNo());
        sales.setValue("CusCode_", code);
        sales.setValue("SalesCode_", salesCode);
        sales.setValue("Level_", 1);
        sales.setValue("Source_", 0);
        sales.setValue("Status_", 1);
        sales.setValue("AppUser_", getUserCode());
        sales.setValue("AppDate_", new Datetime());
        sales.post();

        dataOut().head().copyValues(query.current());
        return true;
    }

    /** Writes the head's cusinfo fields onto the customer Code_. */
    public boolean Modify() throws CusNotFindException {
        DataRow headIn = dataIn().head();
        MysqlQuery query = openCus(headIn.getString("Code_"));
        query.edit();
        DataRow row = query.current();
        for (String field : headIn.items().keySet()) {
            if (!row.exists(field) || "UID_".equals(field) || "CorpNo_".equals(field) || "Code_".equals(field)
                    || "AppUser_".equals(field) || "AppDate_".equals(field))
                continue;
            Object value = headIn.getValue(field);
            // a blank input leaves a number, flag or date as it is
            if ("".equals(value) && row.getValue(field) != null && !(row.getValue(field) instanceof String))
                continue;
            row.setValue(field, value);
        }
        if (headIn.hasValue("ShortName_"))
            row.setValue("PYCode_", PyIme.GetShortCode(headIn.getString("ShortName_")));
        row.setValue("UpdateUser_", getUserCode());
        row.setValue("UpdateDate_", new Datetime());
        query.post();
        dataOut().head().copyValues(row);
        return true;
    }

    /** Sets Disable_ to the head's NewDisable on every customer of the rows. */
    public boolean update_CusInfo_Disable() throws DataValidateException {
        boolean disable = dataIn().head().getBoolean("NewDisable");
        for (DataRow item : dataIn().records()) {
            MysqlQuery query = findCus(item.getString("Code_"));
            DataValidateException.stopRun(String.format(Lang.as("找不到客户【%s】信息"), item.getString("Code_")),
                    query.eof());
            update(query, "Disable_", disable);
        }
        return true;
    }

    /** Moves every customer of the rows into the head's category ObjType_. */
    public boolean UpdateObjType() throws CusNotFindException {
        String objType = dataIn().head().getString("ObjType_");
        for (DataRow item : dataIn().records())
            update(openCus(item.getString("Code_")), "ObjType_", objType);
        return true;
    }

    /** Sets Final_ of every customer of the rows to the row's Final_. */
    public boolean update_CusInfo() throws CusNotFindException {
        for (DataRow item : dataIn().records())
            update(openCus(item.getString("Code_")), "Final_", item.getBoolean("Final_"));
        return true;
    }

    private MysqlQuery findCus(String code) {
        MysqlQuery query = new MysqlQuery(this);
        query.add("select * from %s", "cusinfo");
        query.addWhere().eq("CorpNo_", getCorpNo()).eq("Code_", code).build();
        query.open();
        return query;
    }

    private MysqlQuery openCus(String code) throws CusNotFindException {
        MysqlQuery query = findCus(code);
        if (query.eof())
            throw new CusNotFindException(code);
        return query;
    }

    private void update(MysqlQuery query, String field, Object value) {
        query.edit();
        query.setValue(field, value);
        query.setValue("UpdateUser_", getUserCode());
        query.setValue("UpdateDate_", new Datetime());
        query.post();
    }

    /** A customer of the same province, city and district whose names contain the short name, or with the same mobile. */
    private boolean existsSimilar(DataRow headIn) {
        String shortName = headIn.getString("ShortName_").trim();
        String mobile = headIn.getString("Mobile_");
        MysqlQuery query = new MysqlQuery(this);
        query.add("select ShortName_,Name_,Mobile_,Area1_,Area2_,Area3_ from %s", "cusinfo");
        query.addWhere().eq("CorpNo_", getCorpNo()).build();
        query.open();
        for (DataRow row : query.records()) {
            boolean sameArea = row.getString("Area1_").equals(headIn.getString("Area1_"))
                    && row.getString("Area2_").equals(headIn.getString("Area2_"))
                    && row.getString("Area3_").equals(headIn.getString("Area3_"));
            if (sameArea && (row.getString("ShortName_").contains(shortName) || row.getString("Name_").contains(shortName)
                    || (!Utils.isEmpty(mobile) && mobile.equals(row.getString("Mobile_")))))
                return true;
        }
        return false;
    }

    private String nextCode() {
        MysqlQuery query = new MysqlQuery(this);
        query.add("select Code_ from %s", "cusinfo");
        query.addWhere().eq("CorpNo_", getCorpNo()).build();
        query.open();
        int max = 0;
        for (DataRow row : query.records()) {
            String code = row.getString("Code_");
            if (code.matches("C\\d{5}"))
                max = Math.max(max, Integer.parseInt(code.substring(1)));
        }
        return String.format("C%05d", max + 1);
    }
}
