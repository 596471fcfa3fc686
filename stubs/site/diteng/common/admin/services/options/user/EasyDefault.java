// Stand-in for the platform's default mall supplier option: the supplier code the user saved under this option.
package site.diteng.common.admin.services.options.user;

import cn.cerc.db.core.IHandle;
import site.diteng.common.admin.services.options.Options;

public class EasyDefault {

    public static String value(IHandle handle) {
        return Options.user(handle, handle.getUserCode(), EasyDefault.class.getSimpleName());
    }
}
