// Stand-in for the trade server API of member cards of a corp: the calls the code makes, answered by the bean that implements it here.
package site.diteng.trade.api;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;

public interface ApiVipCard {

    DataSet download(IHandle handle, DataRow headIn);

    DataSet getDiscount(IHandle handle, DataRow headIn);
}
