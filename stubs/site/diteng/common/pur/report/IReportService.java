// Stand-in for the platform's report service: a titled report that computes its figures for a corp.
package site.diteng.common.pur.report;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;

public interface IReportService {

    String title();

    DataSet execute(IHandle handle, DataSet dataIn);
}
