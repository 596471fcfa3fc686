// Stand-in for the framework's check box field: a ticked box posts true, an unticked one nothing.
package cn.cerc.ui.fields;

import java.util.function.Supplier;
import jakarta.servlet.http.HttpServletRequest;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class BooleanField extends AbstractField {
    private Supplier<String> customValue;

    public BooleanField(UIComponent owner, String name, String field) {
        super(owner, name, field);
    }

    public BooleanField(UIComponent owner, String name, String field, int width) {
        super(owner, name, field, width);
    }

    public BooleanField allowCheckedAll(boolean allow) {
        return this;
    }

    /** The value a ticked box posts (in a grid, made per row). */
    public BooleanField setCustomValue(Supplier<String> customValue) {
        this.customValue = customValue;
        return this;
    }

    @Override
    protected String getText(DataRow row) {
        return row.getBoolean(getField()) ? "✔" : "";
    }

    @Override
    protected void outputEditor(HtmlWriter html, DataRow record, String id) {
        String value = customValue != null ? customValue.get() : "true";
        html.print("<input type=\"checkbox\" id=\"" + HtmlWriter.escape(id) + "\" name=\"" + HtmlWriter.escape(getField())
                + "\" value=\"" + HtmlWriter.escape(value) + "\"" + (record.getBoolean(getField()) ? " checked" : "")
                + (isReadonly() ? " disabled" : "") + ">");
    }

    @Override
    public void outputInput(HtmlWriter html, DataRow record) {
        html.print("<label>");
        outputEditor(html, record, getField());
        html.print(" " + getName() + "</label>");
        outputMark(html);
    }

    @Override
    public void readValue(HttpServletRequest request, DataRow record, boolean submitted) {
        if (isReadonly())
            return;
        String value = request.getParameter(getField());
        if (value != null || submitted)
            record.setValue(getField(), "true".equals(value) || "1".equals(value) || "on".equals(value));
    }
}
