// Stand-in for the central platform API of link applications between corps: the calls the code makes, answered by the bean that implements it here.
package site.diteng.csp.api;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;

public interface ApiApplyLink {

    DataSet getLinkStatus(IHandle handle, DataRow headIn);

    DataSet searchLinkCus(IHandle handle, DataRow headIn);

    DataSet cancelApply(IHandle handle, DataRow headIn);

    DataSet updateFinal(IHandle handle, DataRow headIn);
}
