// Stand-in for the platform's background handle: the session a scheduled task works under (the app.corpNo/app.userCode settings).
package site.diteng.common.admin.task;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ISession;
import cn.cerc.mis.core.AppSession;

public class ProducerHandle implements IHandle, AutoCloseable {
    private final ISession session = AppSession.signIn();

    @Override
    public ISession getSession() {
        return session;
    }

    @Override
    public void close() {
    }
}
