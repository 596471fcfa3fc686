// Stand-in for the object storage server: gives back the bytes stored in GridFS under the path named by `name`.
package site.diteng.common.my.forms;

import java.net.URLConnection;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import com.mongodb.client.gridfs.model.GridFSFile;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Sorts;

import cn.cerc.db.mongo.MongoOSS;
import cn.cerc.mis.core.IPage;
import jakarta.servlet.http.HttpServletResponse;
import site.diteng.common.my.forms.ui.CustomForm;

@Component
@Scope("prototype")
public class FrmOssFile extends CustomForm {

    @Override
    public IPage execute() throws Exception {
        String name = getRequest().getParameter("name");
        name = name == null ? "" : name.replaceFirst("^/+", "");
        GridFSFile file = MongoOSS.bucket().find(Filters.eq("filename", name)).sort(Sorts.descending("uploadDate"))
                .first();
        if (file == null) {
            getResponse().sendError(HttpServletResponse.SC_NOT_FOUND, name);
            return null;
        }
        String type = URLConnection.guessContentTypeFromName(name);
        getResponse().setContentType(type == null ? "application/octet-stream" : type);
        getResponse().setContentLengthLong(file.getLength());
        MongoOSS.bucket().downloadToStream(file.getObjectId(), getResponse().getOutputStream());
        return null;
    }
}
