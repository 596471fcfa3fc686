// Stand-in for the platform's add-parts-in-selection-order option: on when the user's option value is on (default off).
package site.diteng.common.admin.services.options.user;

import cn.cerc.db.core.IHandle;
import site.diteng.common.admin.services.options.Options;

public class AddPartBySelectSort {

    public static boolean isOn(IHandle handle) {
        return Options.isOn(Options.user(handle, handle.getUserCode(), AddPartBySelectSort.class.getSimpleName()));
    }
}
