// Stand-in for the trade module's member receivables check: a card's receivables over a range of months (vipamount).
package site.diteng.trade;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Lang;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

@Component
@Scope("prototype")
public class TAppCheckVipAR extends CustomService {

    /** One row of card CardNo_ from YMFrom_ to YMTo_: the first month's opening, the sums of the months, the last closing. */
    public boolean getVipAR() throws DataValidateException {
        DataRow headIn = dataIn().head();
        DataValidateException.stopRun(Lang.as("会员卡号不允许为空！"), !headIn.hasValue("CardNo_"));
        MysqlQuery query = new MysqlQuery(this);
        query.add("select * from %s", "vipamount");
        query.addWhere().eq("CorpNo_", getCorpNo()).eq("CardNo_", headIn.getString("CardNo_"))
                .between("YM_", headIn.getInt("YMFrom_"), headIn.getInt("YMTo_")).build();
        query.add("order by YM_");
        query.openReadonly();
        if (query.eof())
            return true;
        DataRow row = dataOut().append().current();
        row.setValue("CardNo_", headIn.getString("CardNo_")).setValue("InitAmount_", query.getDouble("InitAmount_"));
        for (DataRow month : query.records()) {
            for (String field : new String[] { "AddAmount_", "ActualAmount_", "AdjAmount_" })
                row.setValue(field, row.getDouble(field) + month.getDouble(field));
            row.setValue("EndAmount_", month.getDouble("EndAmount_"));
        }
        return true;
    }
}
