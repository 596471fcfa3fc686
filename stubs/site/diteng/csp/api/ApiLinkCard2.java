// Stand-in for the central platform API of link cards between a supplier corp and a customer corp: the calls the code makes, answered by the bean that implements it here.
package site.diteng.csp.api;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;

public interface ApiLinkCard2 {

    DataSet Download(IHandle handle, DataRow headIn);

    DataSet Modify(IHandle handle, DataRow headIn);

    DataSet CusLinkActive(IHandle handle, DataRow headIn);

    DataSet SetSupLink(IHandle handle, DataRow headIn);

    DataSet SupLinkActive(IHandle handle, DataRow headIn);

    DataSet delete(IHandle handle, DataRow headIn);

    DataSet SetCusLink(IHandle handle, DataRow headIn);

    DataSet getdeInfo(IHandle handle, DataRow headIn);

    DataSet UpdateCusArea(IHandle handle, DataSet dataIn);

    DataSet GetAreaList(IHandle handle);
}
