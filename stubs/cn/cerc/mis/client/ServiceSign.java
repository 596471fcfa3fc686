// Stand-in for the framework's service sign: names "Class.method", runs it on the Spring bean here, and answers its dataOut.
package cn.cerc.mis.client;

import java.lang.reflect.InvocationTargetException;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

public class ServiceSign {
    private final String id;
    private DataSet dataOut = new DataSet();

    public ServiceSign(String id) {
        this.id = id;
    }

    public ServiceSign callLocal(IHandle handle, DataRow headIn) {
        DataSet dataIn = new DataSet();
        dataIn.head().copyValues(headIn);
        return callLocal(handle, dataIn);
    }

    public ServiceSign callLocal(IHandle handle, DataSet dataIn) {
        ServiceSign result = new ServiceSign(id);
        int dot = id.lastIndexOf('.');
        Object bean = dot > 0 ? Application.getBean(id.substring(0, dot)) : null;
        if (!(bean instanceof CustomService service)) {
            result.dataOut.setMessage("service not found: " + id);
            return result;
        }
        service.init(handle, dataIn);
        result.dataOut = service.dataOut();
        try {
            Object ok = service.getClass().getMethod(id.substring(dot + 1)).invoke(service);
            result.dataOut.setState(Boolean.FALSE.equals(ok) ? DataSet.STATE_FAIL : DataSet.STATE_OK);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (!(cause instanceof DataValidateException))
                cause.printStackTrace();
            result.dataOut.setState(DataSet.STATE_FAIL).setMessage(cause.getMessage());
        } catch (ReflectiveOperationException e) {
            result.dataOut.setState(DataSet.STATE_FAIL).setMessage("service not found: " + id);
        }
        // handed back as a transfer would: standing on its first row
        result.dataOut.first();
        return result;
    }

    /** The other corp's server is this one: the call runs here under the token's corp. */
    public ServiceSign callRemote(IHandle token, DataRow headIn) {
        return callLocal(token, headIn);
    }

    public DataSet dataOut() {
        return dataOut;
    }

    public boolean isOk() {
        return dataOut.isOk();
    }

    public boolean isFail() {
        return dataOut.isFail();
    }

    public String message() {
        return dataOut.message();
    }
}
