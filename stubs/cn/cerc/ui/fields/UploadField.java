// Stand-in for the framework's upload field: a file input posting under its part name.
package cn.cerc.ui.fields;

import jakarta.servlet.http.HttpServletRequest;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.HtmlWriter;
import cn.cerc.mis.core.MultipartFiles.MultipartFileEnum;
import cn.cerc.ui.core.UIComponent;

public class UploadField extends AbstractField {
    private boolean multiple;

    public UploadField(UIComponent owner, String name, MultipartFileEnum part) {
        super(owner, name, part.name());
    }

    public UploadField setMultiple(boolean multiple) {
        this.multiple = multiple;
        return this;
    }

    @Override
    protected void outputEditor(HtmlWriter html, DataRow record, String id) {
        html.print("<input type=\"file\" name=\"" + HtmlWriter.escape(getField()) + "\" id=\"" + HtmlWriter.escape(id)
                + "\"" + (multiple ? " multiple" : "") + ">");
    }

    @Override
    public void readValue(HttpServletRequest request, DataRow record, boolean submitted) {
    }
}
