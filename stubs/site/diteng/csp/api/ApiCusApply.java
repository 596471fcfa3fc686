// Stand-in for the central platform API of access applications of customers: the calls the code makes, answered by the bean that implements it here.
package site.diteng.csp.api;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;

public interface ApiCusApply {

    DataSet apply(IHandle handle, DataRow headIn);
}
