// Stand-in for the framework's asynchronous call request: the service to run under the handle and a subject, run by a queue.
package cn.cerc.mis.queue;

import cn.cerc.db.core.IHandle;
import cn.cerc.mis.client.ServiceSign;

public class AsyncServiceData extends CustomMessageData {
    private final IHandle handle;
    private ServiceSign service;
    private String subject = "";

    public AsyncServiceData(IHandle handle) {
        this.handle = handle;
    }

    public AsyncServiceData setService(ServiceSign service) {
        this.service = service;
        return this;
    }

    public AsyncServiceData setSubject(String subject) {
        this.subject = subject;
        return this;
    }

    public IHandle getHandle() {
        return handle;
    }

    public ServiceSign getService() {
        return service;
    }

    public String getSubject() {
        return subject;
    }

    @Override
    public boolean validate() {
        return service != null;
    }
}
