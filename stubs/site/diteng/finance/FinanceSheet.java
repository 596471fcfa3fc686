// Stand-in for the finance module's sheets: saves a sheet's head and lines, makes it effective and posts a member card's sheet into its month's receivables (vipamount).
package site.diteng.finance;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import site.diteng.common.admin.entity.TBStatusEnum;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.utils.BuildTBNo;

abstract class FinanceSheet extends CustomService {

    /** Writes the head (a new number of the type) and its lines, not yet effective; answers head TBNo_. */
    protected boolean writeSheet(String headTable, String bodyTable, TBType tb) {
        String tbNo = BuildTBNo.CreateOfTB(this, tb);
        MysqlQuery head = open(headTable, tbNo);
        head.append().current().copyValues(dataIn().head());
        head.setValue("CorpNo_", getCorpNo()).setValue("TB_", tb.name()).setValue("TBNo_", tbNo);
        head.setValue("Status_", TBStatusEnum.未生效).setValue("Final_", false);
        head.setValue("AppUser_", getUserCode()).setValue("AppDate_", new Datetime());
        head.post();
        MysqlQuery body = open(bodyTable, tbNo);
        for (DataRow line : dataIn().records()) {
            body.append().current().copyValues(line);
            body.setValue("CorpNo_", getCorpNo()).setValue("TBNo_", tbNo);
            body.post();
        }
        dataOut().head().setValue("TBNo_", tbNo);
        return true;
    }

    /** Makes the sheet TBNo_ effective; a member card's amount goes into the card's column of this month. */
    protected boolean makeEffective(String headTable, String amountField, String column) throws DataValidateException {
        DataRow headIn = dataIn().head();
        MysqlQuery head = open(headTable, headIn.getString("TBNo_"));
        DataValidateException.stopRun(String.format(Lang.as("单据 %s 不存在！"), headIn.getString("TBNo_")), head.eof());
        if (headIn.getEnum("Status_", TBStatusEnum.class) != TBStatusEnum.已生效)
            return fail(Lang.as("只能将单据设为已生效！"));
        DataValidateException.stopRun(Lang.as("单据已生效，不允许重复生效！"), head.getBoolean("Final_"));
        head.edit();
        head.setValue("Status_", TBStatusEnum.已生效).setValue("Final_", true);
        head.setValue("UpdateUser_", getUserCode()).setValue("UpdateDate_", new Datetime());
        head.post();
        if (!head.getString("CardNo_").isEmpty())
            postCard(this, head.getString("CardNo_"), column, head.getDouble(amountField));
        return true;
    }

    private MysqlQuery open(String table, String tbNo) {
        MysqlQuery query = new MysqlQuery(this);
        query.add("select * from %s", table);
        query.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", tbNo).build();
        return query.open();
    }

    /** A receipt (ActualAmount_) or a decrease (AdjAmount_ by -amount) lowers the card's receivable of this month. */
    static void postCard(IHandle handle, String cardNo, String column, double amount) {
        int ym = Integer.parseInt(new Datetime().getYearMonth());
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "vipamount");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("CardNo_", cardNo).lte("YM_", ym).build();
        query.add("order by YM_ desc limit 1");
        query.open();
        if (query.eof() || query.getInt("YM_") != ym) {
            double init = query.eof() ? 0 : query.getDouble("EndAmount_");
            query.append();
            query.setValue("CorpNo_", handle.getCorpNo()).setValue("CardNo_", cardNo).setValue("YM_", ym);
            query.setValue("InitAmount_", init).setValue("EndAmount_", init);
        } else
            query.edit();
        query.setValue(column, query.getDouble(column) + ("AdjAmount_".equals(column) ? -amount : amount));
        query.setValue("EndAmount_", query.getDouble("EndAmount_") - amount);
        query.post();
    }
}
