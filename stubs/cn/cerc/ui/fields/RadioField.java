// Stand-in for the framework's radio field: the value is an item's index; a grid shows the item's text.
package cn.cerc.ui.fields;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class RadioField extends AbstractField {
    private final List<String> items = new ArrayList<>();

    public RadioField(UIComponent owner, String name, String field, int width) {
        super(owner, name, field, width);
    }

    public RadioField add(String... items) {
        this.items.addAll(List.of(items));
        return this;
    }

    public RadioField add(List<String> items) {
        this.items.addAll(items);
        return this;
    }

    public RadioField add(Enum<?>[] items) {
        for (Enum<?> item : items)
            this.items.add(item.name());
        return this;
    }

    @Override
    protected String getDisplay(DataRow row) {
        String value = row.getString(getField());
        try {
            int index = Integer.parseInt(value.trim());
            return index >= 0 && index < items.size() ? items.get(index) : value;
        } catch (NumberFormatException e) {
            return value;
        }
    }

    @Override
    protected void outputEditor(HtmlWriter html, DataRow record, String id) {
        String current = getInputValue(record);
        for (int i = 0; i < items.size(); i++)
            html.print("<label><input type=\"radio\" name=\"" + HtmlWriter.escape(getField()) + "\" value=\"" + i + "\""
                    + (String.valueOf(i).equals(current) ? " checked" : "") + (isReadonly() ? " disabled" : "") + "> "
                    + HtmlWriter.escape(items.get(i)) + "</label> ");
    }
}
