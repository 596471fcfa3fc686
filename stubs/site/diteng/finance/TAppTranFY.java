// Stand-in for the finance module's receivable sheets (TranFYH/TranFYB, type from head TB_, e.g. RB decrease): appends one and makes it effective.
package site.diteng.finance;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.mis.core.DataValidateException;
import site.diteng.common.admin.other.TBType;

@Component
@Scope("prototype")
public class TAppTranFY extends FinanceSheet {

    public boolean append() {
        return writeSheet("TranFYH", "TranFYB", TBType.of(dataIn().head().getString("TB_")));
    }

    public boolean update_status() throws DataValidateException {
        return makeEffective("TranFYH", "OriAmount_", "AdjAmount_");
    }
}
