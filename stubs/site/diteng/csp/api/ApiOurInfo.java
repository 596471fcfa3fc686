// Stand-in for the central platform API of corp registry: the calls the code makes, answered by the bean that implements it here.
package site.diteng.csp.api;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;

public interface ApiOurInfo {

    DataSet queryByMobileAndName(IHandle handle, DataSet dataIn);
}
