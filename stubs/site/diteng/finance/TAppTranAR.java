// Stand-in for the finance module's receipts (AR, ARCashH/ARCashB): saves one and makes it effective; a customer's receivable balance.
package site.diteng.finance;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Lang;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.DataValidateException;
import site.diteng.common.admin.other.TBType;

@Component
@Scope("prototype")
public class TAppTranAR extends FinanceSheet {

    public boolean save() throws DataValidateException {
        DataValidateException.stopRun(Lang.as("客户代码不允许为空！"), !dataIn().head().hasValue("ObjCode_"));
        return writeSheet("ARCashH", "ARCashB", TBType.AR);
    }

    public boolean update_status() throws DataValidateException {
        return makeEffective("ARCashH", "Amount_", "ActualAmount_");
    }

    /**
     * The receivables (ARAPamount, TB_ AR) of the customer CusCode_ in the months YMFrom_ to YMTo_, latest first: rows YM_,
     * InitAmount_, AddAmount_ (shipped), BackAmount_ (returned), ActualAmount_ (received), AdjAmount_, EndAmount_.
     */
    public boolean getARInfo2() {
        DataRow headIn = dataIn().head();
        MysqlQuery query = new MysqlQuery(this);
        query.add("select YM_,InitAmount_,AddAmount_,BackAmount_,ActualAmount_,AdjAmount_,EndAmount_ from %s", "ARAPamount");
        query.addWhere().eq("CorpNo_", getCorpNo()).eq("ObjCode_", headIn.getString("CusCode_")).eq("TB_", "AR")
                .between("YM_", headIn.getInt("YMFrom_"), headIn.getInt("YMTo_")).build();
        query.add("order by YM_ desc");
        query.openReadonly();
        dataOut().appendDataSet(query);
        return true;
    }
}
