// Stand-in for the framework's export sign: the service and the kept dataIn that an export link replays.
package cn.cerc.mis.client;

import java.lang.reflect.Method;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;

public class ServiceExport {
    private final IHandle handle;
    private final DataSet dataIn = new DataSet();
    private String service = "";

    public ServiceExport(IHandle handle, DataRow headIn) {
        this.handle = handle;
        dataIn.head().copyValues(headIn);
    }

    /** The service class; an interface names "Interface.method" of its single method, else of its search method Download. */
    public void setService(Class<?> clazz) {
        Method[] methods = clazz.getDeclaredMethods();
        service = !clazz.isInterface() ? clazz.getSimpleName()
                : clazz.getSimpleName() + "." + (methods.length == 1 ? methods[0].getName() : "Download");
    }

    public String getService() {
        return service;
    }

    public String getExportKey() {
        return ServiceSign.exportKey(handle, dataIn);
    }
}
