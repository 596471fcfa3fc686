// Stand-in for the framework's code-name field: the code in a hidden input, its name shown and filled by a dialog.
package cn.cerc.ui.fields;

import jakarta.servlet.http.HttpServletRequest;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class CodeNameField extends AbstractField {
    private String nameField;

    public CodeNameField(UIComponent owner, String name, String field) {
        super(owner, name, field);
    }

    public String getNameField() {
        return nameField != null ? nameField : getField() + "_name";
    }

    public CodeNameField setNameField(String nameField) {
        this.nameField = nameField;
        return this;
    }

    @Override
    protected String getDisplay(DataRow row) {
        String name = row.getString(getNameField());
        return name.isEmpty() ? row.getString(getField()) : name;
    }

    @Override
    protected String getDialogFields() {
        return getField() + "," + getNameField();
    }

    @Override
    protected void outputEditor(HtmlWriter html, DataRow record, String id) {
        html.print("<input type=\"hidden\" name=\"" + HtmlWriter.escape(getField()) + "\" id=\"" + HtmlWriter.escape(id)
                + "\" value=\"" + HtmlWriter.escape(getInputValue(record)) + "\">");
        html.print("<input type=\"text\" name=\"" + HtmlWriter.escape(getNameField()) + "\" id=\""
                + HtmlWriter.escape(getNameField()) + "\" value=\"" + HtmlWriter.escape(record.getString(getNameField()))
                + "\"" + inputAttributes() + ">");
    }

    @Override
    public void readValue(HttpServletRequest request, DataRow record, boolean submitted) {
        super.readValue(request, record, submitted);
        String name = request.getParameter(getNameField());
        if (name != null)
            record.setValue(getNameField(), name);
    }
}
