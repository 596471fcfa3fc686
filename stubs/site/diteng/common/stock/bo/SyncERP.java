// Stand-in for the platform's ERP sync: there is no outside ERP here, so an upload is only logged.
package site.diteng.common.stock.bo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;

public class SyncERP {
    private static final Logger log = LoggerFactory.getLogger(SyncERP.class);
    private final IHandle handle;

    public SyncERP(IHandle handle) {
        this.handle = handle;
    }

    public void upload(DataSet dataIn, String type, DataSet data) {
        log.info("{} {} not sent to an ERP: {}", handle.getCorpNo(), type, data.json());
    }
}
