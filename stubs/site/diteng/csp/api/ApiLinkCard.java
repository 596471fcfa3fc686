// Stand-in for the central platform API of link card authorizations: the calls the code makes, answered by the bean that implements it here.
package site.diteng.csp.api;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;

public interface ApiLinkCard {

    DataSet getLinkInfo(IHandle handle, DataRow headIn);

    DataSet updateAuthorization(IHandle handle, DataRow headIn);
}
