// Stand-in for the product module's image service: links stored files to a record of a page, or unlinks one.
package site.diteng.pdm;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;
import site.diteng.common.my.services.MyOss;

@Component
public class SvrImage implements IService {

    /** Links each row's FileId_ under the corp: key1 = OwnerPage_, key2 = "SrcType_-Source_". */
    public DataSet append(IHandle handle, DataSet dataIn) throws DataValidateException {
        DataRow head = dataIn.head();
        DataValidateException.stopRun(Lang.as("来源不允许为空!"), !head.hasValue("Source_"));
        MyOss oss = new MyOss(handle);
        String key2 = head.getString("SrcType_") + "-" + head.getString("Source_");
        for (DataRow row : dataIn.records())
            oss.appendLink(row.getString("FileId_"), handle.getCorpNo(),
                    item -> item.key1(head.getString("OwnerPage_")).key2(key2));
        return new DataSet().setState(DataSet.STATE_OK);
    }

    /** Removes the link of the file FileId_ to the page OwnerPage_. */
    public DataSet delete(IHandle handle, DataRow headIn) throws DataValidateException {
        String fileId = headIn.getString("FileId_");
        String ownerPage = headIn.getString("OwnerPage_");
        MyOss oss = new MyOss(handle);
        DataValidateException.stopRun(Lang.as("找不到要删除的文件！"), fileId.isEmpty()
                || oss.getFileLinkList(null, fileId, handle.getCorpNo(), ownerPage, null, false, null, null, null, null).eof());
        oss.deleteLink(fileId, handle.getCorpNo(), item -> item.key1(ownerPage));
        return new DataSet().setState(DataSet.STATE_OK);
    }
}
