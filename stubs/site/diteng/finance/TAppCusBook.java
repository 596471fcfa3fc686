// Stand-in for the finance module's customer ledger: a customer's effective shipments, returns and receipts in a date range, with the running receivable.
package site.diteng.finance;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import site.diteng.common.admin.other.TBType;

@Component
@Scope("prototype")
public class TAppCusBook extends CustomService {

    /**
     * The sheets of CusCode_ dated TBDate_From to TBDate_To: rows TBDate_, TBNo_, TBName, Amount1 (shipped), Amount5
     * (returned), Amount2 (received), Amount3 (receivable after the sheet, from the month balance before the range); a
     * last row of the totals.
     */
    public boolean get_custrade_history() {
        DataRow headIn = dataIn().head();
        String cusCode = headIn.getString("CusCode_");
        FastDate from = headIn.getFastDate("TBDate_From");
        FastDate to = headIn.getFastDate("TBDate_To");
        List<DataRow> rows = new ArrayList<>();
        rows.addAll(sheets("TranB1H", "CusCode_", "TOriAmount_", TBType.BC, "Amount1", cusCode, from, to));
        rows.addAll(sheets("TranB2H", "CusCode_", "TOriAmount_", TBType.AG, "Amount5", cusCode, from, to));
        rows.addAll(sheets("ARCashH", "ObjCode_", "Amount_", TBType.RB, "Amount2", cusCode, from, to));
        rows.sort(Comparator.comparing((DataRow row) -> row.getFastDate("TBDate_").getDate())
                .thenComparing(row -> row.getString("TBNo_")));

        MysqlQuery month = new MysqlQuery(this);
        month.add("select EndAmount_ from %s", "ARAPamount");
        month.addWhere().eq("CorpNo_", getCorpNo()).eq("ObjCode_", cusCode).eq("TB_", "AR")
                .lt("YM_", Integer.parseInt(from.getYearMonth())).build();
        double balance = month.add("order by YM_ desc").openReadonly().eof() ? 0 : month.getDouble("EndAmount_");
        DataRow total = new DataRow().setValue("TBName", Lang.as("合计"));
        for (DataRow row : rows) {
            balance += row.getDouble("Amount1") - row.getDouble("Amount5") - row.getDouble("Amount2");
            row.setValue("Amount3", balance);
            for (String field : new String[] { "Amount1", "Amount5", "Amount2" })
                total.setValue(field, total.getDouble(field) + row.getDouble(field));
            dataOut().append().current().copyValues(row);
        }
        dataOut().append().current().copyValues(total.setValue("Amount3", balance));
        return true;
    }

    private List<DataRow> sheets(String table, String cusField, String amountField, TBType tb, String column,
            String cusCode, FastDate from, FastDate to) {
        MysqlQuery query = new MysqlQuery(this);
        query.add("select TBDate_,TBNo_,%s as %s from %s", amountField, column, table);
        query.addWhere().eq("CorpNo_", getCorpNo()).eq(cusField, cusCode).eq("Final_", true)
                .between("TBDate_", from.getDate(), to.getDate()).build();
        List<DataRow> rows = query.openReadonly().records();
        rows.forEach(row -> row.setValue("TBName", tb.title()));
        return rows;
    }
}
