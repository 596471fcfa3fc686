// Stand-in for the trade server API of supplier lookups of a corp: the calls the code makes, answered by the bean that implements it here.
package site.diteng.trade.api;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;

public interface ApiSupInfo {

    DataSet getSupInfoBySupCorpNo(IHandle handle, DataRow headIn);
}
