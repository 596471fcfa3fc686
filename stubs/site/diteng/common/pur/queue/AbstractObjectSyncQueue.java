// Stand-in for the platform's cross-corp sync queue: a pushed data set is handed at once to the consumer's execute under the target corp.
package site.diteng.common.pur.queue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.queue.MessageProps;
import site.diteng.common.admin.other.RemoteToken;

public abstract class AbstractObjectSyncQueue<T extends RemoteSyncQueueData> {
    private static final Logger log = LoggerFactory.getLogger(AbstractObjectSyncQueue.class);

    public abstract Class<T> getClazz();

    public abstract boolean execute(IHandle handle, T entity, MessageProps props);

    public String getTopic() {
        return getClass().getSimpleName();
    }

    /** Sends data to corpNo: runs execute with a handle for that corp. */
    public void pushByType(IHandle handle, String corpNo, DataSet data, MessageProps props) {
        T entity;
        try {
            entity = getClazz().getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        entity.setData(data);
        if (!execute(new RemoteToken(handle, corpNo), entity, props))
            log.warn("{} to {} not handled", getTopic(), corpNo);
    }
}
