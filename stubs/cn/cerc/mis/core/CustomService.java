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

    /** Runs under the handle; with shareDataIn, on the dataIn of the calling service. */
    public void init(IHandle handle, boolean shareDataIn) {
        this.handle = handle;
        if (shareDataIn && handle instanceof CustomService parent)
            this.dataIn = parent.dataIn();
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

    /** Records the message of a failed call and answers false. */
    public boolean fail(String message) {
        dataOut.setState(DataSet.STATE_FAIL).setMessage(message);
        return false;
    }

    public IStatus success() {
        dataOut.setState(DataSet.STATE_OK);
        return new IStatus() {
            @Override
            public int getState() {
                return DataSet.STATE_OK;
            }

            @Override
            public String getMessage() {
                return dataOut.message();
            }
        };
    }

    public String message() {
        return dataOut.message();
    }
}
