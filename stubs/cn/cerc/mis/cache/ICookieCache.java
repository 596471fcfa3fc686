// Stand-in for the framework's per-user cache contract: a cache that can drop what it keeps for the handle's user.
package cn.cerc.mis.cache;

import cn.cerc.db.core.IHandle;

public interface ICookieCache {
    void flush(IHandle handle);
}
