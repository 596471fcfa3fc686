// Stand-in for the framework's right record: the rights on one permission; the signed-in stand-in user holds them all.
package cn.cerc.mis.security;

import cn.cerc.db.core.IHandle;

public class PassportRecord {
    private final boolean granted;

    public PassportRecord(IHandle handle, String permission) {
        this.granted = SecurityPolice.check(handle, permission, "execute");
    }

    public boolean isExecute() {
        return granted;
    }

    public boolean isOutput() {
        return granted;
    }

    public boolean isFinish() {
        return granted;
    }
}
