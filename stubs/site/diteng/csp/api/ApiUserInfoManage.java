// Stand-in for the central platform API of user management: the calls the code makes, answered by the bean that implements it here.
package site.diteng.csp.api;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;

public interface ApiUserInfoManage {

    DataSet getUserByUserCodes(IHandle handle, DataSet dataIn);
}
