// Stand-in for the platform's remote token: a handle on another corp's server, which here is this one and its database.
package site.diteng.common.admin.other;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ISession;
import cn.cerc.mis.core.AppSession;

public class RemoteToken implements IHandle {
    private final ISession session;

    /** A token of the central server: the signed-in corp and user of the settings. */
    public RemoteToken() {
        this.session = AppSession.signIn();
    }

    public RemoteToken(IHandle handle, String corpNo) {
        this.session = new AppSession(corpNo, handle.getUserCode(), handle.getSession().getUserName());
    }

    @Override
    public ISession getSession() {
        return session;
    }
}
