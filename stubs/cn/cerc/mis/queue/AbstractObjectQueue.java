// Stand-in for the framework's object queue: a message appended here is handed at once to the consumer's execute() in this process.
package cn.cerc.mis.queue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.queue.MessageProps;

public abstract class AbstractObjectQueue<T extends CustomMessageData> {
    private static final Logger log = LoggerFactory.getLogger(AbstractObjectQueue.class);

    public abstract Class<T> getClazz();

    public abstract boolean execute(IHandle handle, T data, MessageProps props);

    public String getTopic() {
        return getClass().getSimpleName();
    }

    /** Delivers the message to execute(); false when it is invalid or was not handled. */
    public boolean appendToLocal(IHandle handle, T data) {
        if (!data.validate()) {
            log.warn("queue {}: invalid message dropped", getTopic());
            return false;
        }
        return execute(handle, data, new MessageProps());
    }
}
