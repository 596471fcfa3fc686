// Stand-in for the central platform API of corp options: the calls the code makes, answered by the bean that implements it here.
package site.diteng.csp.api;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;

public interface ApiVineOptions {

    DataSet saveOption(IHandle handle, DataRow headIn);
}
