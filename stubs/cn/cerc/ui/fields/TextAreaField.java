// Stand-in for the framework's multi-line text field.
package cn.cerc.ui.fields;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class TextAreaField extends AbstractField {
    private int rows;

    public TextAreaField(UIComponent owner, String name, String field) {
        super(owner, name, field);
    }

    public TextAreaField(UIComponent owner, String name, String field, int rows) {
        super(owner, name, field);
        this.rows = rows;
    }

    public TextAreaField setRows(int rows) {
        this.rows = rows;
        return this;
    }

    @Override
    protected void outputEditor(HtmlWriter html, DataRow record, String id) {
        html.print("<textarea name=\"" + HtmlWriter.escape(getField()) + "\" id=\"" + HtmlWriter.escape(id) + "\""
                + (rows > 0 ? " rows=\"" + rows + "\"" : "") + inputAttributes() + ">"
                + HtmlWriter.escape(getInputValue(record)) + "</textarea>");
    }
}
