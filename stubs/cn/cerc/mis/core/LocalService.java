// Stand-in for the framework's local call: a ServiceSign call by id with a dataIn filled before exec().
package cn.cerc.mis.core;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.client.ServiceSign;

public class LocalService {
    private final IHandle handle;
    private final String serviceId;
    private final DataSet dataIn = new DataSet();
    private ServiceSign result;

    public LocalService(IHandle handle, String serviceId) {
        this.handle = handle;
        this.serviceId = serviceId;
    }

    public DataSet dataIn() {
        return dataIn;
    }

    public boolean exec() {
        result = new ServiceSign(serviceId).callLocal(handle, dataIn);
        return result.isOk();
    }

    public DataSet dataOut() {
        return result == null ? new DataSet() : result.dataOut();
    }

    public String message() {
        return result == null ? "" : result.message();
    }
}
