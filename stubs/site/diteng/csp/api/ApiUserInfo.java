// Stand-in for the central platform API of user registry: the calls the code makes, answered by the bean that implements it here.
package site.diteng.csp.api;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;

public interface ApiUserInfo {

    DataSet getCodeByUID(IHandle handle, DataSet dataIn);

    DataSet listUsers(IHandle handle, DataSet dataIn);

    DataSet getUserInfoByMobile(IHandle handle, DataSet dataIn);
}
