// Stand-in for the central platform API of customer area product control: the calls the code makes, answered by the bean that implements it here.
package site.diteng.csp.api;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;

public interface ApiCusArea {

    DataSet Append(IHandle handle, DataSet dataIn);

    DataSet Delete(IHandle handle, DataSet dataIn);

    DataSet DownloadAreaDetail(IHandle handle, DataRow headIn);

    DataSet Search_Detail_OD(IHandle handle, DataRow headIn);

    DataSet Search_Detail_AG(IHandle handle, DataRow headIn);

    DataSet SaveAreaByCus(IHandle handle, DataSet dataIn);

    DataSet Download_Area(IHandle handle, DataRow headIn);

    DataSet searchArea(IHandle handle, DataSet dataIn);
}
