// Stand-in for the framework's search form block: a titled input (select, date, date range, code with dialog, check box, search box).
package cn.cerc.ui.ssr.form;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import jakarta.servlet.http.HttpServletRequest;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.HtmlWriter;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.ui.core.ViewDisplay;

public class VuiFormBlock {
    enum Kind {
        search, string, date, dateRange, codeName, bool, hidden
    }

    private final Kind kind;
    private final String title;
    private String[] fields;
    private final Map<String, String> items = new LinkedHashMap<>();
    private String dialog;
    private boolean required;
    private boolean readonly;
    private boolean autofocus;
    private boolean searchButton;
    private String pattern;
    private String placeholder;
    private String maxRecord;
    private String submitValue = "search";
    private int display = ViewDisplay.选择显示.ordinal();

    VuiFormBlock(Kind kind, String title, String... fields) {
        this.kind = kind;
        this.title = title;
        this.fields = fields;
        this.searchButton = kind == Kind.search;
        if (kind == Kind.codeName && fields.length == 1)
            this.fields = new String[]{fields[0], fields[0] + "_name"};
    }

    public VuiFormBlock dialog(String dialog) {
        this.dialog = dialog;
        return this;
    }

    /** The field (a code-name block takes "code,name"). */
    public VuiFormBlock field(String field) {
        String[] items = field.split(",");
        this.fields = kind == Kind.codeName && items.length == 1 ? new String[]{items[0], items[0] + "_name"} : items;
        return this;
    }

    public VuiFormBlock required(boolean required) {
        this.required = required;
        return this;
    }

    public VuiFormBlock readonly(boolean readonly) {
        this.readonly = readonly;
        return this;
    }

    public VuiFormBlock autofocus(boolean autofocus) {
        this.autofocus = autofocus;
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

    public VuiFormBlock setKind(DatetimeKindEnum kind) {
        if (placeholder == null && kind == DatetimeKindEnum.YearMonth)
            placeholder = "yyyyMM";
        return this;
    }

    /** The field holding the row limit, shown next to the search button. */
    public VuiFormBlock maxRecord(String maxRecord) {
        this.maxRecord = maxRecord;
        return this;
    }

    public VuiFormBlock submitValue(String submitValue) {
        this.submitValue = submitValue;
        return this;
    }

    /** Whether a search button follows the input. */
    public VuiFormBlock searchButton(boolean searchButton) {
        this.searchButton = searchButton;
        return this;
    }

    public VuiFormBlock toMap(String key, String text) {
        items.put(key, text);
        return this;
    }

    public VuiFormBlock toMap(Map<String, String> items) {
        this.items.putAll(items);
        return this;
    }

    public VuiFormBlock display(int display) {
        this.display = display;
        return this;
    }

    public VuiFormBlock option(String key, String value) {
        return this;
    }

    boolean hidden() {
        return display == ViewDisplay.默认隐藏.ordinal() && kind != Kind.hidden;
    }

    /** Takes the posted value (kept in the buffer), else the buffered one; a submit clears an unticked box. */
    void readValue(HttpServletRequest request, DataRow row, MemoryBuffer buffer, boolean submitted) {
        String[] names = maxRecord == null ? fields : append(fields, maxRecord);
        for (String field : names) {
            String value = request.getParameter(field);
            if (value == null && submitted && kind == Kind.bool)
                value = "false";
            if (value != null && (submitted || buffer != null)) {
                row.setValue(field, value);
                if (buffer != null)
                    buffer.setValue(field, value);
            } else if (buffer != null && !buffer.getString(field).isEmpty())
                row.setValue(field, buffer.getString(field));
        }
    }

    private static String[] append(String[] items, String item) {
        String[] result = Arrays.copyOf(items, items.length + 1);
        result[items.length] = item;
        return result;
    }

    private static String text(DataRow row, String field) {
        Object value = row.getValue(field);
        return value instanceof Datetime datetime ? datetime.toFastDate().toString() : row.getString(field);
    }

    private String attributes() {
        return (required ? " required" : "") + (readonly ? " readonly" : "") + (autofocus ? " autofocus" : "")
                + (pattern == null ? "" : " pattern=\"" + HtmlWriter.escape(pattern) + "\"")
                + (placeholder == null ? "" : " placeholder=\"" + HtmlWriter.escape(placeholder) + "\"");
    }

    private static String input(String type, String field, String value, String attributes) {
        return "<input type=\"" + type + "\" name=\"" + HtmlWriter.escape(field) + "\" id=\"" + HtmlWriter.escape(field)
                + "\" value=\"" + HtmlWriter.escape(value) + "\"" + attributes + ">";
    }

    void output(HtmlWriter html, DataRow row, String submitName) {
        if (kind == Kind.hidden) {
            html.print(input("hidden", fields[0], text(row, fields[0]), ""));
            return;
        }
        html.print("<div class=\"block\">");
        if (title != null && !title.isEmpty())
            html.print("<label for=\"" + HtmlWriter.escape(fields[0]) + "\">" + HtmlWriter.escape(title) + "</label> ");
        switch (kind) {
        case bool -> html.print("<input type=\"checkbox\" name=\"" + HtmlWriter.escape(fields[0]) + "\" id=\""
                + HtmlWriter.escape(fields[0]) + "\" value=\"true\"" + (row.getBoolean(fields[0]) ? " checked" : "")
                + (readonly ? " disabled" : "") + ">");
        case dateRange -> html.print(input("text", fields[0], text(row, fields[0]), attributes()) + " - "
                + input("text", fields[1], text(row, fields[1]), attributes()));
        case codeName -> html.print(input("hidden", fields[0], text(row, fields[0]), "")
                + input("text", fields[1], text(row, fields[1]), attributes()));
        default -> {
            if (items.isEmpty())
                html.print(input("text", fields[0], text(row, fields[0]), attributes()));
            else {
                String current = text(row, fields[0]);
                html.print("<select name=\"" + HtmlWriter.escape(fields[0]) + "\" id=\"" + HtmlWriter.escape(fields[0])
                        + "\"" + (readonly ? " disabled" : "") + ">");
                for (Map.Entry<String, String> item : items.entrySet())
                    html.print("<option value=\"" + HtmlWriter.escape(item.getKey()) + "\""
                            + (item.getKey().equals(current) ? " selected" : "") + ">"
                            + HtmlWriter.escape(item.getValue()) + "</option>");
                html.print("</select>");
            }
        }
        }
        if (dialog != null)
            html.print(" <a href=\"javascript:" + HtmlWriter.escape(dialog) + "('" + HtmlWriter.escape(String.join(",", fields))
                    + "')\">…</a>");
        if (maxRecord != null)
            html.print(" " + input("number", maxRecord, row.getString(maxRecord), " style=\"width:5em\""));
        if (searchButton)
            html.print(" <button type=\"submit\" name=\"" + HtmlWriter.escape(submitName) + "\" value=\""
                    + HtmlWriter.escape(submitValue) + "\">" + Lang.as("查询") + "</button>");
        html.println("</div>");
    }
}
