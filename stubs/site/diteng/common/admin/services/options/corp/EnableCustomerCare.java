// Stand-in for the platform's enable-customer-care option: on when the corp's option value is on (default off).
package site.diteng.common.admin.services.options.corp;

import cn.cerc.db.core.IHandle;
import site.diteng.common.admin.services.options.Options;

public class EnableCustomerCare {

    public static boolean isOn(IHandle handle) {
        return Options.isOn(Options.corp(handle, handle.getCorpNo(), EnableCustomerCare.class.getSimpleName()));
    }
}
