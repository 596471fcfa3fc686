// Stand-in for the framework's search form block: a titled input (or date range, code with dialog, search box).
package cn.cerc.ui.ssr.form;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.HtmlWriter;
import cn.cerc.db.core.Lang;
import cn.cerc.ui.core.ViewDisplay;

public class VuiFormBlock {
    enum Kind {
        search, string, dateRange, codeName
    }

    private final Kind kind;
    private final String title;
    private String[] fields;
    private String dialog = "";
    private boolean required;
    private String pattern = "";
    private String placeholder = "";
    private int display = ViewDisplay.选择显示.ordinal();

    VuiFormBlock(Kind kind, String title, String... fields) {
        this.kind = kind;
        this.title = title;
        this.fields = fields;
    }

    VuiFormBlock dialog(String dialog) {
        this.dialog = dialog;
        return this;
    }

    public VuiFormBlock field(String field) {
        this.fields = new String[]{field};
        return this;
    }

    public VuiFormBlock required(boolean required) {
        this.required = required;
        return this;
    }

    public VuiFormBlock pattern(String pattern) {
        this.pattern = pattern;
        return this;
    }

    public VuiFormBlock placeholder(String placeholder) {
        this.placeholder = placeholder;
        return this;
    }

    public VuiFormBlock display(int display) {
        this.display = display;
        return this;
    }

    String[] fields() {
        return fields;
    }

    boolean hidden() {
        return display == ViewDisplay.默认隐藏.ordinal();
    }

    void output(HtmlWriter html, DataRow row, String submitName, String submitValue) {
        html.print("<div class=\"block\">");
        if (kind != Kind.search)
            html.print("<label>" + HtmlWriter.escape(title) + "</label> ");
        for (int i = 0; i < fields.length; i++) {
            Object value = row.getValue(fields[i]);
            String text = value instanceof Datetime datetime ? datetime.toFastDate().toString() : row.getString(fields[i]);
            html.print((i > 0 ? " - " : "") + "<input type=\"text\" name=\"" + fields[i] + "\" value=\""
                    + HtmlWriter.escape(text) + "\"" + (required ? " required" : "")
                    + (pattern.isEmpty() ? "" : " pattern=\"" + HtmlWriter.escape(pattern) + "\"")
                    + (placeholder.isEmpty() ? "" : " placeholder=\"" + HtmlWriter.escape(placeholder) + "\"") + ">");
        }
        if (kind == Kind.codeName)
            html.print(" <a href=\"javascript:" + dialog + "('" + fields[0] + "')\">…</a>");
        if (kind == Kind.search)
            html.print(" <button type=\"submit\" name=\"" + submitName + "\" value=\"" + submitValue + "\">"
                    + Lang.as("查询") + "</button>");
        html.println("</div>");
    }
}
