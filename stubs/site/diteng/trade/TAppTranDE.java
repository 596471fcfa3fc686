// Stand-in for the trade module's online purchase orders (DE, TranDEH/TranDEB) that customer corps place with this supplier corp: the cart (a draft), its lines, submit, revoke and void.
package site.diteng.trade;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidate;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.utils.BuildTBNo;

@Component
@Scope("prototype")
public class TAppTranDE extends CustomService {
    private static final String[] LINE = { "It_", "PartCode_", "Desc_", "Spec_", "Unit_", "Num_", "SpareNum_", "GoodUP_",
            "ListUP_", "OriUP_", "OriAmount_", "SPNo_", "Remark_" };

    /** Orders of the customer corp CusCorpNo_ (of Status_ and AppUser_ when given), newest first: rows TBNo_. */
    public boolean search() {
        DataRow headIn = dataIn().head();
        MysqlQuery query = new MysqlQuery(this);
        query.add("select TBNo_,TBDate_,Status_,Process_ from %s", "TranDEH");
        SqlWhere where = query.addWhere().eq("CorpNo_", getCorpNo()).eq("CusCorpNo_", headIn.getString("CusCorpNo_"));
        if (headIn.hasValue("Status_"))
            where.eq("Status_", headIn.getInt("Status_"));
        if (headIn.hasValue("AppUser_"))
            where.eq("AppUser_", headIn.getString("AppUser_"));
        where.build();
        query.add("order by UID_ desc");
        if (headIn.hasValue("MaxRecord_"))
            query.setMaximum(headIn.getInt("MaxRecord_"));
        dataOut().appendDataSet(query.openReadonly());
        return true;
    }

    /** A new draft order (cart) of the customer corp CusCorpNo_, made by operator_: head TBNo_. */
    @DataValidate(value = "CusCorpNo_", name = "下游帐套")
    public boolean append() {
        String cusCorpNo = dataIn().head().getString("CusCorpNo_");
        MysqlQuery cus = new MysqlQuery(this);
        cus.add("select Code_,SalesMode_,Contact_,Mobile_,Address_ from %s", "cusinfo");
        cus.addWhere().eq("CorpNo_", getCorpNo()).eq("VineCorp_", cusCorpNo).eq("Disable_", false).build();
        if (cus.openReadonly().eof())
            return fail(String.format(Lang.as("帐套 %s 还不是本公司的客户！"), cusCorpNo));
        String tbNo = BuildTBNo.CreateOfTB(this, TBType.DE);
        MysqlQuery head = open("TranDEH", tbNo);
        head.append();
        head.setValue("CorpNo_", getCorpNo()).setValue("TBNo_", tbNo).setValue("TBDate_", new FastDate());
        head.setValue("ReceiveDate_", new FastDate().inc(Datetime.DateType.Day, 3));
        head.setValue("CusCorpNo_", cusCorpNo).setValue("CusCode_", cus.getString("Code_"));
        head.setValue("CusType_", cus.getInt("SalesMode_")).setValue("Status_", 0).setValue("Process_", 0);
        for (String field : new String[] { "Contact_", "Mobile_", "Address_" })
            head.setValue(field, cus.getString(field));
        head.setValue("AppUser_", dataIn().head().getString("operator_")).setValue("AppDate_", new Datetime());
        head.post();
        dataOut().head().setValue("TBNo_", tbNo);
        return true;
    }

    /** The order TBNo_: head (TOriAmount_ the sum of its lines) and lines (Marque_ of the part) in the order of It_. */
    @DataValidate(value = "TBNo_", name = "单据编号")
    public boolean download() {
        String tbNo = dataIn().head().getString("TBNo_");
        MysqlQuery head = open("TranDEH", tbNo);
        if (head.eof())
            return fail(String.format(Lang.as("单据 %s 不存在！"), tbNo));
        MysqlQuery lines = new MysqlQuery(this);
        lines.add("select b.*,p.Marque_ from %s b left join %s p on p.CorpNo_=b.CorpNo_ and p.Code_=b.PartCode_",
                "TranDEB", "PartInfo");
        lines.addWhere().eq("b.CorpNo_", getCorpNo()).eq("b.TBNo_", tbNo).build();
        lines.add("order by b.It_").openReadonly();
        dataOut().head().copyValues(head.current());
        dataOut().head().setValue("TOriAmount_",
                lines.records().stream().mapToDouble(row -> row.getDouble("OriAmount_")).sum());
        dataOut().appendDataSet(lines);
        return true;
    }

    /** Saves a draft order: head TBDate_, ReceiveDate_, Remark_ (by operator_), and the rows as its lines. */
    public boolean modify() {
        DataRow headIn = dataIn().head();
        MysqlQuery head = open("TranDEH", headIn.getString("TBNo_"));
        if (head.eof())
            return fail(String.format(Lang.as("单据 %s 不存在！"), headIn.getString("TBNo_")));
        if (head.getInt("Status_") != 0)
            return fail(Lang.as("只有草稿状态的单据才允许修改！"));
        head.edit();
        head.setValue("TBDate_", headIn.getFastDate("TBDate_")).setValue("ReceiveDate_", headIn.getFastDate("ReceiveDate_"));
        head.setValue("Remark_", headIn.getString("Remark_"));
        head.setValue("UpdateUser_", headIn.getString("operator_")).setValue("UpdateDate_", new Datetime());
        head.post();
        MysqlQuery lines = open("TranDEB", head.getString("TBNo_"));
        while (!lines.eof())
            lines.delete();
        for (DataRow row : dataIn().records()) {
            lines.append();
            lines.setValue("CorpNo_", getCorpNo()).setValue("TBNo_", head.getString("TBNo_"));
            for (String field : LINE)
                if (row.hasValue(field))
                    lines.setValue(field, row.getValue(field));
            lines.post();
        }
        return true;
    }

    /** Orders of the customer corp CusCorpNo_ of Status_ (-2: not void) and of progress Process (-1: any). */
    public boolean searchPhone() {
        DataRow headIn = dataIn().head();
        MysqlQuery query = new MysqlQuery(this);
        query.add("select h.TBNo_,h.TBDate_,h.Status_,h.Process_,(select ifnull(sum(b.OriAmount_),0) from %s b", "TranDEB");
        query.add("where b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_) as TOriAmount_ from %s h", "TranDEH");
        SqlWhere where = query.addWhere().eq("h.CorpNo_", getCorpNo()).eq("h.CusCorpNo_", headIn.getString("CusCorpNo_"));
        if (headIn.getInt("Status_") == -2)
            where.gt("h.Status_", -1);
        else
            where.eq("h.Status_", headIn.getInt("Status_"));
        if (headIn.hasValue("Process") && headIn.getInt("Process") != -1)
            where.eq("h.Process_", headIn.getInt("Process"));
        where.build();
        dataOut().appendDataSet(query.add("order by h.TBDate_ desc,h.TBNo_ desc").openReadonly());
        return true;
    }

    /** Head Contact_, Mobile_, Address_: where this corp's order TBNo_ (placed with any supplier) is delivered. */
    public boolean getBookInfo() {
        MysqlQuery query = new MysqlQuery(this);
        query.add("select Contact_,Mobile_,Address_ from %s", "TranDEH");
        query.addWhere().eq("CusCorpNo_", getCorpNo()).eq("TBNo_", dataIn().head().getString("TBNo_")).build();
        if (!query.openReadonly().eof())
            dataOut().head().copyValues(query.current());
        return true;
    }

    /** Fails naming the first line of the order TBNo_ whose quantity is above the part's stock. */
    public boolean checkStock() {
        MysqlQuery query = new MysqlQuery(this);
        query.add("select b.PartCode_ from %s b left join %s s on s.CorpNo_=b.CorpNo_ and s.Code_=b.PartCode_", "TranDEB",
                "PartStock");
        query.addWhere().eq("b.CorpNo_", getCorpNo()).eq("b.TBNo_", dataIn().head().getString("TBNo_"))
                .add("b.Num_>ifnull(s.Stock_,0)").build();
        if (!query.openReadonly().eof())
            return fail(String.format(Lang.as("商品 %s 库存不足！"), query.getString("PartCode_")));
        return true;
    }

    /** Revokes a submitted order not yet being shipped (back to draft). */
    public boolean updateStatus0() {
        return setStatus(1, 0);
    }

    /** Submits a draft order that has lines. */
    public boolean updateStatus1() {
        return setStatus(0, 1);
    }

    /** Voids a draft order. */
    public boolean updateStatus3() {
        return setStatus(0, -1);
    }

    private boolean setStatus(int from, int to) {
        String tbNo = dataIn().head().getString("TBNo_");
        MysqlQuery head = open("TranDEH", tbNo);
        if (head.eof())
            return fail(String.format(Lang.as("单据 %s 不存在！"), tbNo));
        if (head.getInt("Status_") != from || from == 1 && head.getInt("Process_") > 0)
            return fail(from == 0 ? Lang.as("只有草稿状态的单据才允许此操作！") : Lang.as("只有已提交且未出货的单据才允许撤销！"));
        if (to == 1 && open("TranDEB", tbNo).eof())
            return fail(Lang.as("单据没有商品明细，不允许提交！"));
        head.edit();
        head.setValue("Status_", to).setValue("UpdateUser_", getUserCode()).setValue("UpdateDate_", new Datetime());
        head.post();
        return true;
    }

    private MysqlQuery open(String table, String tbNo) {
        MysqlQuery query = new MysqlQuery(this);
        query.add("select * from %s", table);
        query.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", tbNo).build();
        return query.open();
    }
}
