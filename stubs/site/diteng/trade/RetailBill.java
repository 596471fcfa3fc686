// Stand-in for the trade module's retail bills (TranB2H/TranB2B, TB_ BE or AI): a bill's head and lines, and saving them.
package site.diteng.trade;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Lang;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidate;
import site.diteng.common.admin.other.TBType;

abstract class RetailBill extends CustomService {
    private final TBType tb;

    RetailBill(TBType tb) {
        this.tb = tb;
    }

    /** The bill TBNo_: head and lines in the order of It_. */
    @DataValidate(value = "TBNo_", name = "单据编号")
    public boolean download() {
        MysqlQuery head = open("TranB2H", dataIn().head().getString("TBNo_")).openReadonly();
        if (head.eof())
            return fail(String.format(Lang.as("单据 %s 不存在！"), dataIn().head().getString("TBNo_")));
        dataOut().head().copyValues(head.current());
        dataOut().appendDataSet(open("TranB2B", head.getString("TBNo_")).add("order by It_").openReadonly());
        return true;
    }

    /** Saves a draft bill: the head as given (TOriAmount_ the sum of the lines) and the rows as its lines. */
    @DataValidate(value = "TBNo_", name = "单据编号")
    public boolean modify() {
        String tbNo = dataIn().head().getString("TBNo_");
        MysqlQuery head = open("TranB2H", tbNo).open();
        if (head.eof())
            return fail(String.format(Lang.as("单据 %s 不存在！"), tbNo));
        if (head.getInt("Status_") != 0)
            return fail(Lang.as("只有草稿状态的单据才允许修改！"));
        head.edit();
        head.current().copyValues(dataIn().head());
        head.setValue("CorpNo_", getCorpNo()).setValue("TB_", tb.name()).setValue("TBNo_", tbNo).setValue("Status_", 0);
        head.setValue("TOriAmount_", dataIn().records().stream().mapToDouble(row -> row.getDouble("OriAmount_")).sum());
        head.post();
        MysqlQuery lines = open("TranB2B", tbNo).open();
        while (!lines.eof())
            lines.delete();
        for (DataRow row : dataIn().records()) {
            lines.append().current().copyValues(row);
            lines.setValue("CorpNo_", getCorpNo()).setValue("TBNo_", tbNo);
            lines.post();
        }
        return true;
    }

    private MysqlQuery open(String table, String tbNo) {
        MysqlQuery query = new MysqlQuery(this);
        query.add("select * from %s", table);
        var where = query.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", tbNo);
        if ("TranB2H".equals(table))
            where.eq("TB_", tb.name());
        where.build();
        return query;
    }
}
