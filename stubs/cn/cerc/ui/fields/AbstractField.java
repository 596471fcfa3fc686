// Stand-in for the framework's field: a grid column or a form input bound to one field of the record.
package cn.cerc.ui.fields;

import java.util.function.BiConsumer;
import jakarta.servlet.http.HttpServletRequest;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.IRecordOwner;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;

public abstract class AbstractField extends UIComponent {
    private String name;
    private String field;
    private String shortName;
    private String align;
    private Boolean readonly;
    private boolean hidden;
    private boolean required;
    private boolean showStar;
    private boolean autofocus;
    private String placeholder;
    private String pattern;
    private String onclick;
    private String oninput;
    private String htmType = "text";
    private String dialog;
    private String[] dialogParams = {};
    private String value;
    private UIComponent mark;
    private BiConsumer<DataRow, HtmlWriter> textBuilder;
    private BiConsumer<DataRow, UrlRecord> urlBuilder;
    private Editor editor;

    /** The script a grid editor runs when its value changes. */
    public static class Editor {
        private String onUpdate;

        public Editor setOnUpdate(String onUpdate) {
            this.onUpdate = onUpdate;
            return this;
        }
    }

    public AbstractField(UIComponent owner, String name, String field) {
        super(owner);
        this.name = name;
        this.field = field;
    }

    /** The width is the column's share of a grid row; the plain table sizes itself. */
    public AbstractField(UIComponent owner, String name, String field, int width) {
        this(owner, name, field);
    }

    public String getName() {
        return name;
    }

    public AbstractField setName(String name) {
        this.name = name;
        return this;
    }

    public String getField() {
        return field;
    }

    public AbstractField setField(String field) {
        this.field = field;
        return this;
    }

    public AbstractField setWidth(int width) {
        return this;
    }

    /** The column title: the short name where one is set, else the name. */
    public String getTitle() {
        return shortName != null ? shortName : name == null ? "" : name;
    }

    public AbstractField setShortName(String shortName) {
        this.shortName = shortName;
        return this;
    }

    public String getAlign() {
        return align;
    }

    public AbstractField setAlign(String align) {
        this.align = align;
        return this;
    }

    public boolean isReadonly() {
        return Boolean.TRUE.equals(readonly);
    }

    /** In a grid a cell is an input only where the code set readonly to false. */
    public boolean isEditable() {
        return Boolean.FALSE.equals(readonly);
    }

    public AbstractField setReadonly(boolean readonly) {
        this.readonly = readonly;
        return this;
    }

    public boolean isHidden() {
        return hidden;
    }

    public AbstractField setHidden(boolean hidden) {
        this.hidden = hidden;
        return this;
    }

    public AbstractField setRequired(boolean required) {
        this.required = required;
        return this;
    }

    public AbstractField setShowStar(boolean showStar) {
        this.showStar = showStar;
        return this;
    }

    public AbstractField setAutofocus(boolean autofocus) {
        this.autofocus = autofocus;
        return this;
    }

    public AbstractField setPlaceholder(String placeholder) {
        this.placeholder = placeholder;
        return this;
    }

    public AbstractField setPattern(String pattern) {
        this.pattern = pattern;
        return this;
    }

    public AbstractField setOnclick(String onclick) {
        this.onclick = onclick;
        return this;
    }

    public AbstractField setOninput(String oninput) {
        this.oninput = oninput;
        return this;
    }

    /** The page-script dialog that fills this input (and the inputs named by params). */
    public AbstractField setDialog(String dialog, String... params) {
        this.dialog = dialog;
        this.dialogParams = params;
        return this;
    }

    /** A fixed value shown instead of the record's. */
    public AbstractField setValue(String value) {
        this.value = value;
        return this;
    }

    public String getValue() {
        return value;
    }

    public AbstractField setMark(UIComponent mark) {
        this.mark = mark;
        return this;
    }

    public AbstractField createText(BiConsumer<DataRow, HtmlWriter> textBuilder) {
        this.textBuilder = textBuilder;
        return this;
    }

    public AbstractField createUrl(BiConsumer<DataRow, UrlRecord> urlBuilder) {
        this.urlBuilder = urlBuilder;
        return this;
    }

    public Editor getEditor() {
        if (editor == null)
            editor = new Editor();
        return editor;
    }

    /** The record of the nearest owner that holds one (a form's record, a grid's current row). */
    protected DataRow getRecord() {
        UIComponent item = getOwner();
        while (item != null && !(item instanceof IRecordOwner))
            item = item.getOwner();
        return item == null ? new DataRow() : ((IRecordOwner) item).getRecord();
    }

    public String getString() {
        return getRecord().getString(field);
    }

    public int getInt() {
        return getRecord().getInt(field);
    }

    public double getDouble() {
        return getRecord().getDouble(field);
    }

    public boolean getBoolean() {
        return getRecord().getBoolean(field);
    }

    /** The text of the current record, as createText makes it or else the field's value. */
    public String getText() {
        return getText(getRecord());
    }

    protected String getText(DataRow row) {
        if (textBuilder != null) {
            HtmlWriter html = new HtmlWriter();
            textBuilder.accept(row, html);
            return html.toString();
        }
        if (value != null)
            return value;
        return HtmlWriter.escape(getDisplay(row));
    }

    /** The record's value as shown to the user. */
    protected String getDisplay(DataRow row) {
        return row.getString(field);
    }

    /** The record's value as an input holds it. */
    protected String getInputValue(DataRow row) {
        if (value != null)
            return value;
        if (textBuilder != null)
            return getText(row);
        Object data = row.getValue(field);
        return data instanceof Datetime datetime ? datetime.toString() : row.getString(field);
    }

    /** The cell's HTML for the current row of the grid's data set. */
    public String getCell(DataSet dataSet) {
        DataRow row = dataSet.current();
        if (isEditable()) {
            HtmlWriter html = new HtmlWriter();
            String id = field + dataSet.recNo();
            if (textBuilder != null) {
                String text = getText(row);
                if (text.contains("<"))
                    return text;
                html.print("<input type=\"text\" name=\"" + HtmlWriter.escape(field) + "\" id=\"" + id + "\" value=\""
                        + HtmlWriter.escape(text) + "\"" + inputAttributes() + ">");
            } else
                outputEditor(html, row, id);
            return html.toString();
        }
        UrlRecord url = null;
        if (urlBuilder != null) {
            url = new UrlRecord();
            urlBuilder.accept(row, url);
        }
        String text = url != null && url.getText() != null ? HtmlWriter.escape(url.getText()) : getText(row);
        if (url == null || url.getUrl().isEmpty())
            return text;
        return "<a href=\"" + HtmlWriter.escape(url.getUrl()) + "\""
                + (url.getTarget().isEmpty() ? "" : " target=\"" + HtmlWriter.escape(url.getTarget()) + "\"") + ">"
                + text + "</a>";
    }

    /** The common attributes of this field's input. */
    protected String inputAttributes() {
        StringBuilder sb = new StringBuilder();
        if (placeholder != null)
            sb.append(" placeholder=\"").append(HtmlWriter.escape(placeholder)).append('"');
        if (pattern != null)
            sb.append(" pattern=\"").append(HtmlWriter.escape(pattern)).append('"');
        if (onclick != null)
            sb.append(" onclick=\"").append(HtmlWriter.escape(onclick)).append('"');
        if (oninput != null)
            sb.append(" oninput=\"").append(HtmlWriter.escape(oninput)).append('"');
        if (editor != null && editor.onUpdate != null)
            sb.append(" onchange=\"").append(HtmlWriter.escape(editor.onUpdate)).append('"');
        if (required)
            sb.append(" required");
        if (autofocus)
            sb.append(" autofocus");
        if (isReadonly())
            sb.append(" readonly");
        return sb.toString();
    }

    /** The input's type (text, radio, ...). */
    public AbstractField setHtmType(String htmType) {
        this.htmType = htmType;
        return this;
    }

    protected String inputType() {
        return htmType;
    }

    /** Writes the input element alone (a form's field, or a grid cell the code made editable). */
    protected void outputEditor(HtmlWriter html, DataRow record, String id) {
        html.print("<input type=\"" + inputType() + "\" name=\"" + HtmlWriter.escape(field) + "\" id=\"" + HtmlWriter.escape(id)
                + "\" value=\"" + HtmlWriter.escape(getInputValue(record)) + "\"" + inputAttributes() + ">");
    }

    /** Writes the label and input of this field for the form's record. */
    public void outputInput(HtmlWriter html, DataRow record) {
        if (hidden) {
            html.print("<input type=\"hidden\" name=\"" + HtmlWriter.escape(field) + "\" id=\"" + HtmlWriter.escape(field)
                    + "\" value=\"" + HtmlWriter.escape(getInputValue(record)) + "\">");
            return;
        }
        html.print("<label for=\"" + HtmlWriter.escape(field) + "\">" + (showStar ? "<font role=\"require\">*</font>" : "")
                + (name == null ? "" : name) + "</label> ");
        outputEditor(html, record, field);
        if (dialog != null)
            html.print(" <a href=\"javascript:" + HtmlWriter.escape(dialog) + "('" + HtmlWriter.escape(getDialogFields())
                    + "')\">…</a>");
        outputMark(html);
    }

    /** The input ids a dialog fills. */
    protected String getDialogFields() {
        StringBuilder sb = new StringBuilder(field);
        for (String param : dialogParams)
            if (param != null)
                sb.append(',').append(param);
        return sb.toString();
    }

    protected void outputMark(HtmlWriter html) {
        if (mark != null) {
            html.print(" <small class=\"mark\">");
            mark.output(html);
            html.print("</small>");
        }
    }

    /** Takes the posted value into the record; on a submit an absent value counts as empty. */
    public void readValue(HttpServletRequest request, DataRow record, boolean submitted) {
        String data = request.getParameter(field);
        if (data != null)
            record.setValue(field, data);
    }

    @Override
    public void output(HtmlWriter html) {
        outputInput(html, getRecord());
    }
}
