// Stand-in for the central platform API of user options: the calls the code makes, answered by the bean that implements it here.
package site.diteng.csp.api;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;

public interface ApiUserOption {

    DataSet SaveUserOptions(IHandle handle, DataSet dataIn);
}
