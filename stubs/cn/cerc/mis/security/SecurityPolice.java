// Stand-in for the framework's right check: every permission and action passes for a signed-in user.
package cn.cerc.mis.security;

import cn.cerc.db.core.IHandle;

public class SecurityPolice {

    public static boolean check(IHandle handle, String permission, String action) {
        return handle != null && handle.getUserCode() != null && !handle.getUserCode().isEmpty();
    }
}
