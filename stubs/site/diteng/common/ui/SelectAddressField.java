// Stand-in for the platform's address field: the area (picked by a dialog), the detail address and the hidden position.
package site.diteng.common.ui;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;
import jakarta.servlet.http.HttpServletRequest;

public class SelectAddressField extends AbstractField {
    private final String detailField;
    private final String lonlatField;
    private boolean detailReadonly = true;

    public SelectAddressField(UIComponent owner, String name, String field, String detailField, String lonlatField) {
        super(owner, name, field);
        this.detailField = detailField;
        this.lonlatField = lonlatField;
    }

    public SelectAddressField setDetailReadonly(boolean detailReadonly) {
        this.detailReadonly = detailReadonly;
        return this;
    }

    @Override
    protected void outputEditor(HtmlWriter html, DataRow record, String id) {
        super.outputEditor(html, record, id);
        html.print(" <input type=\"text\" name=\"" + detailField + "\" id=\"" + detailField + "\" value=\""
                + HtmlWriter.escape(record.getString(detailField)) + "\"" + (detailReadonly ? " readonly" : "") + ">");
        html.print("<input type=\"hidden\" name=\"" + lonlatField + "\" id=\"" + lonlatField + "\" value=\""
                + HtmlWriter.escape(record.getString(lonlatField)) + "\">");
    }

    @Override
    public void readValue(HttpServletRequest request, DataRow record, boolean submitted) {
        super.readValue(request, record, submitted);
        for (String item : new String[] { detailField, lonlatField })
            if (request.getParameter(item) != null)
                record.setValue(item, request.getParameter(item));
    }
}
