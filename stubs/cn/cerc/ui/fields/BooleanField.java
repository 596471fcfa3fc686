// Stand-in for the framework's check box field: a ticked box posts true, an unticked one nothing.
package cn.cerc.ui.fields;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import jakarta.servlet.http.HttpServletRequest;

public class BooleanField extends AbstractField {

    public BooleanField(UIComponent owner, String name, String field) {
        super(owner, name, field);
    }

    @Override
    protected String getText(DataRow row) {
        return row.getBoolean(getField()) ? "✔" : "";
    }

    @Override
    public void outputInput(HtmlWriter html, DataRow record) {
        html.print("<label><input type=\"checkbox\" name=\"" + getField() + "\" value=\"true\""
                + (record.getBoolean(getField()) ? " checked" : "") + "> " + HtmlWriter.escape(getName()) + "</label>");
        outputMark(html);
    }

    @Override
    public void readValue(HttpServletRequest request, DataRow record, boolean submitted) {
        String value = request.getParameter(getField());
        if (value != null || submitted)
            record.setValue(getField(), "true".equals(value) || "1".equals(value) || "on".equals(value));
    }
}
