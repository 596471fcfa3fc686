// Stand-in for the platform's public-API token: a handle on the public API server, which here is this one, for the caller's corp.
package site.diteng.common.sign;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ISession;

public class PApiToken implements IHandle {
    private final ISession session;

    public PApiToken(IHandle handle) {
        this.session = handle.getSession();
    }

    @Override
    public ISession getSession() {
        return session;
    }
}
