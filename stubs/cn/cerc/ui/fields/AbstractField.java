// Stand-in for the framework's field: a grid column or a form input bound to one field of the record.
package cn.cerc.ui.fields;

import java.util.function.BiConsumer;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.IRecordOwner;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;
import jakarta.servlet.http.HttpServletRequest;

public abstract class AbstractField extends UIComponent {
    private final String name;
    private final String field;
    private boolean readonly;
    private UIComponent mark;
    private BiConsumer<DataRow, UrlRecord> urlBuilder;

    public AbstractField(UIComponent owner, String name, String field) {
        super(owner);
        this.name = name;
        this.field = field;
    }

    public String getName() {
        return name;
    }

    public String getField() {
        return field;
    }

    public AbstractField setReadonly(boolean readonly) {
        this.readonly = readonly;
        return this;
    }

    public AbstractField setShortName(String shortName) {
        return this;
    }

    public AbstractField setMark(UIComponent mark) {
        this.mark = mark;
        return this;
    }

    public AbstractField createUrl(BiConsumer<DataRow, UrlRecord> urlBuilder) {
        this.urlBuilder = urlBuilder;
        return this;
    }

    public String getString() {
        return ((IRecordOwner) getOwner()).getRecord().getString(field);
    }

    public boolean getBoolean() {
        return ((IRecordOwner) getOwner()).getRecord().getBoolean(field);
    }

    /** The cell's HTML for the current row of the grid's data set. */
    public String getCell(DataSet dataSet) {
        String text = getText(dataSet.current());
        if (urlBuilder == null)
            return text;
        UrlRecord url = new UrlRecord();
        urlBuilder.accept(dataSet.current(), url);
        return "<a href=\"" + HtmlWriter.escape(url.getUrl()) + "\">" + text + "</a>";
    }

    protected String getText(DataRow row) {
        return HtmlWriter.escape(row.getString(field));
    }

    /** Writes the label and input of this field for the form's record. */
    public void outputInput(HtmlWriter html, DataRow record) {
        html.print("<label>" + HtmlWriter.escape(name) + " <input type=\"text\" name=\"" + field + "\" value=\""
                + HtmlWriter.escape(record.getString(field)) + "\"" + (readonly ? " readonly" : "") + "></label>");
        outputMark(html);
    }

    protected void outputMark(HtmlWriter html) {
        if (mark != null) {
            html.print("<small class=\"mark\">");
            mark.output(html);
            html.print("</small>");
        }
    }

    /** Takes the posted value into the record; on a submit an absent value counts as empty. */
    public void readValue(HttpServletRequest request, DataRow record, boolean submitted) {
        String value = request.getParameter(field);
        if (value != null)
            record.setValue(field, value);
    }
}
