// Stand-in for the platform's show-all-customers option: on when the user's option value is on (default off).
package site.diteng.common.admin.services.options.user;

import cn.cerc.db.core.IHandle;
import site.diteng.common.admin.services.options.Options;

public class ShowAllCus {

    public static boolean isOn(IHandle handle) {
        return Options.isOn(Options.user(handle, handle.getUserCode(), ShowAllCus.class.getSimpleName()));
    }
}
