// Stand-in for the platform's sync message: the data set one corp sends another.
package site.diteng.common.pur.queue;

import cn.cerc.db.core.DataSet;

public class RemoteSyncQueueData {
    private DataSet data;

    public DataSet getData() {
        return data;
    }

    public void setData(DataSet data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return data == null ? "" : data.json();
    }
}
