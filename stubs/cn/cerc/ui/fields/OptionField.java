// Stand-in for the framework's option field: a select of key/text items; a grid shows the item's text.
package cn.cerc.ui.fields;

import java.util.LinkedHashMap;
import java.util.Map;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class OptionField extends AbstractField {
    private final Map<String, String> items = new LinkedHashMap<>();

    public OptionField(UIComponent owner, String name, String field) {
        super(owner, name, field);
    }

    public OptionField(UIComponent owner, String name, String field, int width) {
        super(owner, name, field, width);
    }

    public OptionField put(String key, String text) {
        items.put(key, text);
        return this;
    }

    public OptionField copyValues(Map<String, String> values) {
        items.putAll(values);
        return this;
    }

    /** Each constant as an item: key its ordinal, text its name. */
    public OptionField copyValues(Enum<?>[] values) {
        for (Enum<?> item : values)
            items.put(String.valueOf(item.ordinal()), item.name());
        return this;
    }

    @Override
    protected String getDisplay(DataRow row) {
        String value = row.getString(getField());
        return items.getOrDefault(value, value);
    }

    @Override
    protected void outputEditor(HtmlWriter html, DataRow record, String id) {
        String current = getInputValue(record);
        html.print("<select name=\"" + HtmlWriter.escape(getField()) + "\" id=\"" + HtmlWriter.escape(id) + "\""
                + (isReadonly() ? " disabled" : "") + inputAttributes().replace(" readonly", "") + ">");
        for (Map.Entry<String, String> item : items.entrySet())
            html.print("<option value=\"" + HtmlWriter.escape(item.getKey()) + "\""
                    + (item.getKey().equals(current) ? " selected" : "") + ">" + HtmlWriter.escape(item.getValue())
                    + "</option>");
        html.print("</select>");
        if (isReadonly())
            html.print("<input type=\"hidden\" name=\"" + HtmlWriter.escape(getField()) + "\" value=\""
                    + HtmlWriter.escape(current) + "\">");
    }
}
