// Stand-in for the platform's customer service: lists/searches the handle's corp's customers (cusinfo) and reads one, adds, modifies, enables/disables, confirms and re-categorises them; opens a customer's own corp with a link card; the user's recent customers, delivery addresses, month sales and contacts' birthdays.
package site.diteng.common.crm.services;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mongo.MongoQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import site.diteng.common.admin.services.SvrApplyLink;
import site.diteng.common.admin.config.MongoTable;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.services.options.user.ShowAllCus;
import site.diteng.common.admin.utils.PyIme;
import site.diteng.common.crm.other.CusNotFindException;
import site.diteng.common.pdm.utils.PdmTools;

@Component
@Scope("prototype")
public class TAppCusInfo extends CustomService {

    public boolean DownloadSingle() throws DataValidateException {
        String code = dataIn().head().getString("Code_");
        MysqlQuery query = findCus(code);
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
        MysqlQuery query = findCus(code);
        query.append();
        for (String field : headIn.items().keySet()) {
            if (headIn.hasValue(field))
                query.setValue(field, stored(headIn.getValue(field)));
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
        setAddress(query.current());
        query.post();

        // the customer's responsible salesman: the one given, else the user who adds it
        String salesCode = headIn.hasValue("SalesCode_") ? headIn.getString("SalesCode_") : getUserCode();
        appendSales(openSales(code), code, salesCode);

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
            Object value = stored(headIn.getValue(field));
            // a blank input leaves a number, flag or date as it is
            if ("".equals(value) && row.getValue(field) != null && !(row.getValue(field) instanceof String))
                continue;
            row.setValue(field, value);
        }
        if (headIn.hasValue("ShortName_"))
            row.setValue("PYCode_", PyIme.GetShortCode(headIn.getString("ShortName_")));
        if (headIn.exists("Area1_"))
            setAddress(row);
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

    /** The sales areas given to the corp's customers, each once. */
    public boolean GetAreaList() {
        MysqlQuery query = new MysqlQuery(this);
        query.add("select distinct SalesArea_ from %s", "cusinfo");
        query.addWhere().eq("CorpNo_", getCorpNo()).neq("SalesArea_", "").build();
        query.add("order by SalesArea_");
        query.open();
        dataOut().appendDataSet(query);
        return true;
    }

    /** AreaControl_: may the part be sold to the customer? Blacklist control (1) bars the parts listed false in
     * PartAreaD, whitelist control (2) allows only those listed true; an unknown part may not be sold. */
    public boolean GetAreaSale() throws CusNotFindException {
        DataRow headIn = dataIn().head();
        MysqlQuery cus = openCus(headIn.getString("CusCode_"));
        String partCode = headIn.getString("PartCode_");
        MysqlQuery part = new MysqlQuery(this);
        part.add("select Code_ from %s", "PartInfo");
        part.addWhere().eq("CorpNo_", getCorpNo()).eq("Code_", partCode).build();
        part.open();
        MysqlQuery area = new MysqlQuery(this);
        area.add("select Control_ from %s", "PartAreaD");
        area.addWhere().eq("CorpNo_", getCorpNo()).eq("CusCode_", cus.getString("Code_")).eq("PartCode_", partCode).build();
        area.open();
        boolean allow = !part.eof() && switch (cus.getInt("CusAreaControl_")) {
            case 1 -> area.eof() || area.getBoolean("Control_");
            case 2 -> !area.eof() && area.getBoolean("Control_");
            default -> true;
        };
        dataOut().head().setValue("AreaControl_", allow);
        return true;
    }

    /** Sets the customer's sales area and its control (0 none, 1 blacklist, 2 whitelist). */
    public boolean update_SalesArea() throws CusNotFindException {
        DataRow headIn = dataIn().head();
        MysqlQuery query = openCus(headIn.getString("CusCode_"));
        query.edit();
        query.setValue("SalesArea_", headIn.getString("SalesArea_"));
        query.setValue("CusAreaControl_", headIn.getInt("CusAreaControl_"));
        query.setValue("UpdateUser_", getUserCode());
        query.setValue("UpdateDate_", new Datetime());
        query.post();
        return true;
    }

    /** Changes the customer's responsible salesmen (CusSales) by OPSelect: 1 replaces them all by SalesCode_, 2 adds
     * it, 3 removes it; cusinfo.SalesCode_ keeps the main one. */
    public boolean update_Sales() throws CusNotFindException, DataValidateException {
        DataRow headIn = dataIn().head();
        String salesCode = headIn.getString("SalesCode_");
        int op = headIn.getInt("OPSelect");
        DataValidateException.stopRun(Lang.as("业务人员代码不允许为空！"), salesCode.isEmpty());
        DataValidateException.stopRun(Lang.as("错误的变更方式：") + headIn.getString("OPSelect"), op < 1 || op > 3);
        MysqlQuery cus = openCus(headIn.getString("CusCode_"));
        MysqlQuery sales = openSales(cus.getString("Code_"));
        while (sales.fetch()) {
            if (op == 1 || op == 3 && salesCode.equals(sales.getString("SalesCode_")))
                sales.delete();
        }
        if (op != 3 && !sales.locate("SalesCode_", salesCode))
            appendSales(sales, cus.getString("Code_"), salesCode);
        String main = cus.getString("SalesCode_");
        if (op == 1 || op == 2 && main.isEmpty())
            main = salesCode;
        else if (op == 3 && main.equals(salesCode))
            main = sales.first() ? sales.getString("SalesCode_") : "";
        update(cus, "SalesCode_", main);
        return true;
    }

    /** Opens a corp (ourinfo) for the customer CusCode_ as its VineCorp_, with a valid link card to it; answers LinkCard_. */
    public boolean createCorpNo() throws CusNotFindException, DataValidateException {
        String code = dataIn().head().getString("CusCode_");
        MysqlQuery cus = openCus(code);
        DataValidateException.stopRun(String.format(Lang.as("客户【%s】已开通帐套 %s"), code, cus.getString("VineCorp_")),
                !cus.getString("VineCorp_").isEmpty());
        MysqlQuery corp = new MysqlQuery(this);
        corp.add("select * from %s", "ourinfo");
        corp.open();
        long max = 0;
        for (DataRow row : corp.records())
            if (row.getString("CorpNo_").matches("\\d{6}"))
                max = Math.max(max, Long.parseLong(row.getString("CorpNo_")));
        String corpNo = String.valueOf(max + 1);
        corp.append();
        corp.setValue("CorpNo_", corpNo);
        corp.setValue("ShortName_", cus.getString("ShortName_"));
        corp.setValue("Name_", cus.getString("Name_"));
        corp.post();
        DataSet card = SpringBean.get(SvrApplyLink.class).createApply(this, DataRow.of("CorpNo_", corpNo, "CusCode_", code));
        DataValidateException.stopRun(card.message(), card.isFail());
        String cardNo = card.head().getString("CardNo_");
        MysqlQuery link = new MysqlQuery(this);
        link.add("select * from %s", "SCMNetAccredit");
        link.addWhere().eq("CardNo_", cardNo).build();
        link.open();
        link.edit();
        link.setValue("Final_", true);
        link.setValue("CusUPLevel_", cus.getInt("OutUPLevel_"));
        link.setValue("AccStartDate_", new Datetime());
        link.post();
        update(cus, "VineCorp_", corpNo);
        update(cus, "CardNo_", cardNo);
        dataOut().head().setValue("LinkCard_", cardNo);
        return true;
    }

    /**
     * Customers matching the head's filters, pinned to the user's own customers (CusSales) unless ShowAllCus is on;
     * rows carry ObjName_, SalesName_, AppName, UpdateName and ARAmount (this month's AR balance). Given ObjType_ and
     * no search text, the direct child categories of ObjType_ come first as rows Code_, ShortName_.
     */
    public boolean Download() {
        DataRow headIn = dataIn().head();
        MysqlQuery query = new MysqlQuery(this);
        query.add("select c.*,o.Name_ as ObjName_ from %s c", "cusinfo");
        query.add("left join %s o on o.CorpNo_=c.CorpNo_ and o.Code_=c.ObjType_", "objtype");
        SqlWhere where = query.addWhere().eq("c.CorpNo_", getCorpNo());
        int total = 0;
        for (String field : List.of("Code_", "SalesMode_", "CusType_", "GroupCode_", "SalesArea_", "Area1_", "Area2_",
                "Area3_")) {
            if (headIn.hasValue(field)) {
                where.eq("c." + field, headIn.getString(field));
                total++;
            }
        }
        for (String field : List.of("Disable_", "Final_", "CusViewTop_", "PayForFast_", "IsEntrust_")) {
            if (headIn.hasValue(field)) {
                where.eq("c." + field, headIn.getBoolean(field));
                total++;
            }
        }
        if (headIn.hasValue("OutUPLevel_")) {
            where.eq("c.OutUPLevel_", headIn.getInt("OutUPLevel_"));
            total++;
        }
        if (headIn.hasValue("AppDate_From")) {
            where.gte("c.AppDate_", headIn.getFastDate("AppDate_From").toString());
            total++;
        }
        if (headIn.hasValue("AppDate_To")) {
            where.lt("c.AppDate_", headIn.getFastDate("AppDate_To").inc(Datetime.DateType.Day, 1).toString());
            total++;
        }
        if (headIn.hasValue("JoinDate_From"))
            where.gte("c.JoinDate_", headIn.getFastDate("JoinDate_From").toString());
        if (headIn.hasValue("JoinDate_To"))
            where.lte("c.JoinDate_", headIn.getFastDate("JoinDate_To").toString());
        boolean hasSearchText = !headIn.getString("SearchText_").trim().isEmpty();
        if (hasSearchText) {
            where.AND();
            String text = headIn.getString("SearchText_").trim();
            String[] fields = { "c.Code_", "c.PYCode_", "c.ERPCode_", "c.ShortName_", "c.Name_", "c.Contact_",
                    "c.Tel1_", "c.Mobile_", "c.Address_", "c.VineCorp_", "c.SalesArea_" };
            for (int i = 0; i < fields.length; i++) {
                if (i > 0)
                    where.or();
                where.like(fields[i], text);
            }
            where.AND();
            total++;
        } else if (headIn.hasValue("ObjType_")) {
            where.eq("c.ObjType_", headIn.getString("ObjType_"));
            total++;
        }
        if (headIn.hasValue("SalesCode_")) {
            where.add("exists(select * from CusSales s where s.CorpNo_=c.CorpNo_ and s.CusCode_=c.Code_ and s.SalesCode_=?)",
                    headIn.getString("SalesCode_"));
            total++;
        }
        if (!ShowAllCus.isOn(this))
            where.add("exists(select * from CusSales s where s.CorpNo_=c.CorpNo_ and s.CusCode_=c.Code_ and s.SalesCode_=?)",
                    getUserCode());
        if (PdmTools.enableUserAccredit(this))
            where.add("exists(select * from UserAccredit u where u.CorpNo_=c.CorpNo_ and u.UserCode_=?"
                    + " and left(c.ObjType_,length(u.ObjCode_))=u.ObjCode_)", getUserCode());
        where.build();
        query.add("order by c.Code_");
        if (headIn.hasValue("MaxRecord_"))
            query.setMaximum(headIn.getInt("MaxRecord_"));
        else if (total == 0) {
            query.setMaximum(100);
            dataOut().head().setValue("message", Lang.as("您没有输入任何查询条件，为保障系统性能，只显示前100笔"));
        }
        query.openReadonly();

        if (!hasSearchText && headIn.hasValue("ObjType_"))
            PdmTools.getObjTypeList(this, dataOut(), headIn.getString("ObjType_"), "ShortName_");
        Map<String, String> sales = mainSales();
        Map<String, Double> amounts = arAmounts();
        UserList userList = SpringBean.get(UserList.class);
        for (DataRow row : query.records()) {
            DataRow item = dataOut().append().current();
            item.copyValues(row);
            String code = row.getString("Code_");
            if (row.getString("SalesCode_").isEmpty())
                item.setValue("SalesCode_", sales.getOrDefault(code, ""));
            item.setValue("SalesName_", userList.getName(item.getString("SalesCode_")));
            item.setValue("AppName", userList.getName(row.getString("AppUser_")));
            item.setValue("UpdateName", userList.getName(row.getString("UpdateUser_")));
            item.setValue("ARAmount", amounts.getOrDefault(code, 0d));
            // the credit page's names: receivables and what is left of the credit limit
            item.setValue("ARAmount_", item.getDouble("ARAmount"));
            item.setValue("UsableAmount", row.getDouble("AllowAmount_") - item.getDouble("ARAmount"));
        }
        return true;
    }

    /** The short name of the customer Code_ (no row when there is none). */
    public boolean search() {
        MysqlQuery query = findCus(dataIn().head().getString("Code_"));
        if (!query.eof())
            dataOut().append().setValue("Code_", query.getString("Code_")).setValue("ShortName_",
                    query.getString("ShortName_"));
        return true;
    }

    /** Notes that the user opened the customer CusCode_ (t_cus_history, one row per user and customer). */
    public boolean appendHistory() {
        DataRow headIn = dataIn().head();
        MysqlQuery query = new MysqlQuery(this);
        query.add("select * from %s", "t_cus_history");
        query.addWhere().eq("corp_no_", getCorpNo()).eq("user_code_", getUserCode())
                .eq("cus_code_", headIn.getString("CusCode_")).build();
        query.open();
        if (query.eof()) {
            query.append();
            query.setValue("corp_no_", getCorpNo());
            query.setValue("user_code_", getUserCode());
            query.setValue("cus_code_", headIn.getString("CusCode_"));
        } else
            query.edit();
        query.setValue("cus_name_", headIn.getString("CusName_"));
        query.setValue("visit_time_", new Datetime());
        query.post();
        return true;
    }

    /** The user's last ten customers opened, latest first: rows CusCode_, CusName_. */
    public boolean getHistory() {
        MysqlQuery query = new MysqlQuery(this);
        query.add("select cus_code_ as CusCode_,cus_name_ as CusName_ from %s", "t_cus_history");
        query.addWhere().eq("corp_no_", getCorpNo()).eq("user_code_", getUserCode()).build();
        query.add("order by visit_time_ desc");
        query.setMaximum(10);
        query.openReadonly();
        dataOut().appendDataSet(query);
        return true;
    }

    /** The delivery addresses kept for the customer CusCode_ (Mongo cusinfo.receiving_): index_, address_, contact_, mobile_. */
    public boolean downloadReceiving() throws DataValidateException {
        String cusCode = dataIn().head().getString("CusCode_");
        DataValidateException.stopRun(Lang.as("调用错误，客户代码不允许为空！"), Utils.isEmpty(cusCode));
        MongoQuery mongo = new MongoQuery(this);
        mongo.add("select * from %s", MongoTable.getCusInfo());
        mongo.add("where corpNo_='%s' and cusCode_='%s'", getCorpNo(), cusCode.replace("'", "''"));
        mongo.open();
        if (!mongo.eof() && mongo.current().hasValue("receiving_"))
            dataOut().appendDataSet(mongo.getChildDataSet("receiving_"));
        return true;
    }

    /** Counts and amounts of the customer's effective sales (TranB1H, BC) and returns (TranB2H, AG) in the dates. */
    public boolean getOrdInfo() {
        DataRow headIn = dataIn().head();
        DataRow headOut = dataOut().append().current();
        String[][] parts = { { "TranB1H", "BC", "TIn" }, { "TranB2H", "AG", "TOut" } };
        for (String[] part : parts) {
            MysqlQuery query = new MysqlQuery(this);
            query.add("select count(*) as Num_,sum(TOriAmount_) as Amount_ from %s", part[0]);
            query.addWhere().eq("CorpNo_", getCorpNo()).eq("TB_", part[1]).eq("CusCode_", headIn.getString("CusCode_"))
                    .eq("Status_", 1).between("TBDate_", headIn.getFastDate("TBDate_From").toString(),
                            headIn.getFastDate("TBDate_To").toString())
                    .build();
            query.openReadonly();
            headOut.setValue(part[2] + "Num_", query.getInt("Num_"));
            headOut.setValue(part[2] + "OriAmount_", query.getDouble("Amount_"));
        }
        return true;
    }

    /**
     * Contacts whose birthday (month and day of Birthday_, or the kept lunar ReminderBirthday_) falls between
     * BeginDate_ and EndDate_, of customers in use (Disable_ 0) or stopped (1), filtered by SearchText_ and Remark_.
     */
    public boolean Search_CusBirthday() {
        DataRow headIn = dataIn().head();
        MysqlQuery query = birthdays();
        SqlWhere where = query.addWhere().eq("t.CorpNo_", getCorpNo());
        where.eq("c.Disable_", headIn.getBoolean("Disable_"));
        String from = headIn.getFastDate("BeginDate_").getDate().substring(5);
        String to = headIn.getFastDate("EndDate_").getDate().substring(5);
        where.AND().add("date_format(t.Birthday_,'%m-%d') between ? and ?", from, to).or()
                .add("replace(t.ReminderBirthday_,'/','-') between ? and ?", from, to).AND();
        if (headIn.hasValue("SearchText_")) {
            String text = headIn.getString("SearchText_").trim();
            where.like("c.Code_", text).or().like("c.ShortName_", text).or().like("t.Contact_", text).or()
                    .like("t.Mobile_", text).AND();
        }
        if (headIn.hasValue("Remark_"))
            where.like("t.Remark_", headIn.getString("Remark_").trim());
        where.build();
        query.add("order by t.CusCode_,t.It_");
        query.openReadonly();
        dataOut().appendDataSet(query);
        return true;
    }

    /** Every contact of the corp's customers that has a birthday, in the rows of Search_CusBirthday. */
    public boolean searchAllCusBirthDay() {
        MysqlQuery query = birthdays();
        query.addWhere().eq("t.CorpNo_", getCorpNo()).AND().isNull("t.Birthday_", false).or()
                .neq("t.ReminderBirthday_", "").build();
        query.add("order by t.CusCode_,t.It_");
        query.openReadonly();
        dataOut().appendDataSet(query);
        return true;
    }

    /** Per row's downstream corp CusCode_ (area CusArea_): a customer named after it (VineCorp_), set as DownCusCode_ on this corp's cards to it. */
    public boolean AppendCusInfoByCusVineCorp() throws DataValidateException {
        for (DataRow item : dataIn().records()) {
            String corpNo = item.getString("CusCode_");
            MysqlQuery corp = new MysqlQuery(this);
            corp.add("select ShortName_,Name_ from %s", "ourinfo");
            corp.addWhere().eq("CorpNo_", corpNo).build();
            DataValidateException.stopRun(String.format(Lang.as("帐套 %s 不存在"), corpNo), corp.openReadonly().eof());
            MysqlQuery query = new MysqlQuery(this);
            query.add("select * from %s", "cusinfo");
            query.addWhere().eq("CorpNo_", getCorpNo()).eq("VineCorp_", corpNo).build();
            query.open();
            DataValidateException.stopRun(String.format(Lang.as("下游帐套 %s 已建立客户资料 %s"), corpNo,
                    query.getString("Code_")), !query.eof());
            String code = nextCode();
            query.append();
            query.setValue("CorpNo_", getCorpNo());
            query.setValue("Code_", code);
            query.setValue("ShortName_", corp.getString("ShortName_"));
            query.setValue("Name_", corp.getString("Name_"));
            query.setValue("PYCode_", PyIme.GetShortCode(corp.getString("ShortName_")));
            query.setValue("SalesArea_", item.getString("CusArea_"));
            query.setValue("VineCorp_", corpNo);
            query.setValue("Final_", true);
            query.setValue("Disable_", false);
            query.setValue("AppUser_", getUserCode());
            query.setValue("AppDate_", new Datetime());
            query.post();
            appendSales(openSales(code), code, getUserCode());
            MysqlQuery cards = new MysqlQuery(this);
            cards.add("select * from %s", "SCMNetAccredit");
            cards.addWhere().eq("SupCode_", getCorpNo()).eq("CusCode_", corpNo).AND().eq("DownCusCode_", "").or()
                    .isNull("DownCusCode_", true).build();
            cards.open();
            while (cards.fetch()) {
                cards.edit();
                cards.setValue("DownCusCode_", code);
                cards.post();
            }
        }
        return true;
    }

    /** Sets the credit limit AllowAmount_, the remark and the credit stars Credit_ of the customer Code_. */
    public boolean UpdateAllowAmount() throws CusNotFindException {
        DataRow headIn = dataIn().head();
        MysqlQuery query = openCus(headIn.getString("Code_"));
        query.edit();
        query.setValue("AllowAmount_", headIn.getDouble("AllowAmount_"));
        query.setValue("Remark_", headIn.getString("Remark_"));
        query.setValue("Credit_", headIn.getInt("Credit_"));
        query.setValue("UpdateUser_", getUserCode());
        query.setValue("UpdateDate_", new Datetime());
        query.post();
        return true;
    }

    /** The customers of the corp that have a level or a repayment code: rows CusCode_, Level_, RepayCode_. */
    public boolean DownloadLevelCode() {
        MysqlQuery query = new MysqlQuery(this);
        query.add("select Code_ as CusCode_,Level_,RepayCode_ from %s", "cusinfo");
        query.addWhere().eq("CorpNo_", getCorpNo()).AND().neq("Level_", "").or().neq("RepayCode_", "").build();
        query.openReadonly();
        dataOut().appendDataSet(query);
        return true;
    }

    private MysqlQuery birthdays() {
        MysqlQuery query = new MysqlQuery(this);
        query.add("select t.CusCode_,c.ShortName_ as CusName_,t.Contact_,t.Mobile_,t.Birthday_ as BirthDay_,");
        query.add("t.ReminderType_,t.ReminderBirthday_,t.Remark_,c.Address_ from %s t", "CusContact");
        query.add("inner join %s c on c.CorpNo_=t.CorpNo_ and c.Code_=t.CusCode_", "cusinfo");
        return query;
    }

    /** The level-1 salesman of each customer of the corp (CusSales). */
    private Map<String, String> mainSales() {
        MysqlQuery query = new MysqlQuery(this);
        query.add("select CusCode_,SalesCode_ from %s", "CusSales");
        query.addWhere().eq("CorpNo_", getCorpNo()).build();
        query.add("order by Level_ desc");
        query.openReadonly();
        Map<String, String> result = new HashMap<>();
        for (DataRow row : query.records())
            result.put(row.getString("CusCode_"), row.getString("SalesCode_"));
        return result;
    }

    /** This month's receivable balance of each customer of the corp (ARAPamount, TB_ AR). */
    private Map<String, Double> arAmounts() {
        MysqlQuery query = new MysqlQuery(this);
        query.add("select ObjCode_,EndAmount_ from %s", "ARAPamount");
        query.addWhere().eq("CorpNo_", getCorpNo()).eq("YM_", Integer.parseInt(new Datetime().getYearMonth()))
                .eq("TB_", "AR").build();
        query.openReadonly();
        Map<String, Double> result = new HashMap<>();
        for (DataRow row : query.records())
            result.put(row.getString("ObjCode_"), row.getDouble("EndAmount_"));
        return result;
    }

    /** A check box's posted "true"/"false" as the flag it stands for, an empty date as none. */
    private static Object stored(Object value) {
        if (value instanceof Datetime date && date.isEmpty())
            return null;
        return "true".equals(value) || "false".equals(value) ? Boolean.valueOf((String) value) : value;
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

    /** The customer's responsible salesmen (CusSales), opened for change. */
    private MysqlQuery openSales(String cusCode) {
        MysqlQuery sales = new MysqlQuery(this);
        sales.add("select * from %s", "CusSales");
        sales.addWhere().eq("CorpNo_", getCorpNo()).eq("CusCode_", cusCode).build();
        sales.open();
        return sales;
    }

    /** Clears the area parts that choose nothing ("请选择", "(无)") and joins the others into Address_. */
    private static void setAddress(DataRow row) {
        StringBuilder address = new StringBuilder();
        for (String field : List.of("Area1_", "Area2_", "Area3_", "Area4_", "Area5_")) {
            String area = row.getString(field).trim();
            if (Lang.as("请选择").equals(area) || Lang.as("(无)").equals(area))
                area = "";
            row.setValue(field, area);
            address.append(area);
        }
        row.setValue("Address_", address.toString());
    }

    /** Adds the salesman as a level-1 responsible one (CusSales) of the customer. */
    private void appendSales(MysqlQuery sales, String cusCode, String salesCode) {
        sales.append();
        sales.setValue("CorpNo_", getCorpNo());
        sales.setValue("CusCode_", cusCode);
        sales.setValue("SalesCode_", salesCode);
        sales.setValue("Level_", 1);
        sales.setValue("Source_", 0);
        sales.setValue("Status_", 1);
        sales.setValue("AppUser_", getUserCode());
        sales.setValue("AppDate_", new Datetime());
        sales.post();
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
