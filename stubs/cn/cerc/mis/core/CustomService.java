// Stand-in for the framework's service base: a handle plus the dataIn it was called with and the dataOut it fills.
package cn.cerc.mis.core;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ISession;

public abstract class CustomService implements IHandle {
    private IHandle handle;
    private DataSet dataIn = new DataSet();
    private final DataSet dataOut = new DataSet();

    public void init(IHandle handle, DataSet dataIn) {
        this.handle = handle;
        this.dataIn = dataIn;
    }

    @Override
    public ISession getSession() {
        return handle.getSession();
    }

    public DataSet dataIn() {
        return dataIn;
    }

    public DataSet dataOut() {
        return dataOut;
    }
}
