// Stand-in for the trade module's retail sales bills (BE): download and save a bill, as RetailBill.
package site.diteng.trade;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;

@Component
@Scope("prototype")
public class TAppTranBE extends RetailBill {

    public TAppTranBE() {
        super(TBType.BE);
    }
}
