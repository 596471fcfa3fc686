// Stand-in for the trade module's retail return bills (AI): download and save a bill, as RetailBill.
package site.diteng.trade;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;

@Component
@Scope("prototype")
public class TAppTranAI extends RetailBill {

    public TAppTranAI() {
        super(TBType.AI);
    }
}
