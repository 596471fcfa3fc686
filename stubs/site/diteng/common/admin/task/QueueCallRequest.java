// Stand-in for the platform's call-request queue: runs the requested service under the caller's handle and sends the user the outcome.
package site.diteng.common.admin.task;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.queue.MessageProps;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.queue.AbstractObjectQueue;
import cn.cerc.mis.queue.AsyncServiceData;
import site.diteng.common.my.queue.data.MessageQueue;

@Component
public class QueueCallRequest extends AbstractObjectQueue<AsyncServiceData> {

    @Override
    public Class<AsyncServiceData> getClazz() {
        return AsyncServiceData.class;
    }

    public boolean appendToLocal(AsyncServiceData data) {
        return appendToLocal(data.getHandle(), data);
    }

    @Override
    public boolean execute(IHandle handle, AsyncServiceData data, MessageProps props) {
        ServiceSign svr = data.getService().callLocal(handle, new DataSet());
        MessageQueue queue = new MessageQueue(handle.getUserCode());
        queue.setCorpNo(handle.getCorpNo());
        queue.setSubject(svr.isOk() ? Lang.as("%s 已处理完成") : Lang.as("%s 处理失败"), data.getSubject());
        queue.append("%s", svr.isOk() ? Lang.as("处理完成") : svr.message());
        queue.send(handle);
        return svr.isOk();
    }
}
