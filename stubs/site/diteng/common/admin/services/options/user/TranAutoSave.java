// Stand-in for the platform's auto-save option: the user's auto-save interval in seconds (0 = off, the default).
package site.diteng.common.admin.services.options.user;

import cn.cerc.db.core.IHandle;
import site.diteng.common.admin.services.options.Options;

public class TranAutoSave {

    public static int getSecond(IHandle handle) {
        String value = Options.user(handle, handle.getUserCode(), TranAutoSave.class.getSimpleName());
        try {
            return value.isEmpty() ? 0 : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
