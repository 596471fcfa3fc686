// Stand-in for the platform's attachment box: the files (name, size, time) with download links, and an upload form.
package site.diteng.common.my.forms.ui;

import java.util.LinkedHashMap;
import java.util.Map;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.HtmlWriter;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.core.MultipartFiles.MultipartFileEnum;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;

public class UIFilesList extends UIComponent {
    private final String uploadAction;
    private final String url;
    private final UrlRecord downloadUrl = new UrlRecord();
    private final Map<String, String> hiddens = new LinkedHashMap<>();
    private String formId = "";
    private MultipartFileEnum partFile = MultipartFileEnum.file1;
    private DataSet dataSet = new DataSet();

    /** uploadAction receives the upload (the hidden values go in its query); url is the page managing the files. */
    public UIFilesList(UIComponent owner, String uploadAction, String url) {
        super(owner);
        this.uploadAction = uploadAction;
        this.url = url;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public void setPartFile(MultipartFileEnum partFile) {
        this.partFile = partFile;
    }

    public void addHidden(String name, String value) {
        hiddens.put(name, value);
    }

    public void setDataSet(DataSet dataSet) {
        this.dataSet = dataSet;
    }

    /** The download link; each file adds its fileId and fileName. */
    public UrlRecord getDonwloadUrl() {
        return downloadUrl;
    }

    @Override
    public void output(HtmlWriter html) {
        html.println("<div class=\"filesList\"><h4>" + Lang.as("附件") + " <a href=\"" + HtmlWriter.escape(url) + "\">"
                + Lang.as("管理") + "</a></h4><ul>");
        dataSet.first();
        while (dataSet.fetch()) {
            String name = dataSet.getString("name_");
            String link = new UrlRecord().setSite(downloadUrl.getUrl())
                    .putParam("fileId", dataSet.getString("file_id_")).putParam("fileName", name).getUrl();
            html.println("<li><a href=\"" + HtmlWriter.escape(link) + "\">" + HtmlWriter.escape(name) + "</a> "
                    + Utils.formatFloat("#.##", dataSet.getDouble("size_") / 1024) + "KB "
                    + HtmlWriter.escape(dataSet.getString("create_time_")) + "</li>");
        }
        UrlRecord action = new UrlRecord().setSite(uploadAction);
        hiddens.forEach(action::putParam);
        html.println("</ul><form id=\"" + HtmlWriter.escape(formId) + "\" method=\"post\""
                + " enctype=\"multipart/form-data\" action=\"" + HtmlWriter.escape(action.getUrl()) + "\">");
        html.println("<input type=\"file\" name=\"" + partFile.name() + "\" multiple> <button type=\"submit\">"
                + Lang.as("上传") + "</button></form></div>");
    }
}
