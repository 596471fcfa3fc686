// Stand-in for the platform's available-stock option: on when the corp's option value is on (default off).
package site.diteng.common.admin.services.options.corp;

import cn.cerc.db.core.IHandle;
import site.diteng.common.admin.services.options.Options;

public class AvailableStockOption {

    public static boolean isOn(IHandle handle) {
        return isOn(handle, handle.getCorpNo());
    }

    public static boolean isOn(IHandle handle, String corpNo) {
        return Options.isOn(Options.corp(handle, corpNo, AvailableStockOption.class.getSimpleName()));
    }
}
