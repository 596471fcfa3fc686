// Stand-in for the platform's business-center option: on when the corp's option value is on (default off).
package site.diteng.common.admin.services.options.corp;

import cn.cerc.db.core.IHandle;
import site.diteng.common.admin.services.CompanyGroupInfo;
import site.diteng.common.admin.services.options.Options;

public class EnableBusiCenterMode {

    public static boolean isOn(IHandle handle) {
        return Options.isOn(Options.corp(handle, handle.getCorpNo(), EnableBusiCenterMode.class.getSimpleName()));
    }

    /** Customers are edited here unless business-center mode is on and this corp is a branch of a group. */
    public static Boolean enableButton(IHandle handle) {
        return !isOn(handle) || !new CompanyGroupInfo(handle).isChildCorp();
    }
}
