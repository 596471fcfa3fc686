// Stand-in for the platform's mall settings of a user: the current supplier and its cached values, kept in the user's buffer "MallConfig".
package site.diteng.common.admin.config;

import cn.cerc.db.core.IHandle;
import cn.cerc.mis.other.MemoryBuffer;
import site.diteng.common.admin.services.cache.BufferType;

public class MallConfig {

    private static MemoryBuffer buffer(IHandle handle) {
        return new MemoryBuffer(BufferType.getUserForm, handle.getUserCode(), "MallConfig");
    }

    public static String getSupCode(IHandle handle) {
        try (MemoryBuffer buff = buffer(handle)) {
            return buff.getString("supCode");
        }
    }

    public static void setSupCode(IHandle handle, String supCode) {
        setValue(handle, "supCode", supCode);
    }

    public static void setValue(IHandle handle, String key, String value) {
        try (MemoryBuffer buff = buffer(handle)) {
            buff.setValue(key, value);
        }
    }

    public static void del(IHandle handle, String key) {
        setValue(handle, key, "");
    }
}
