// Stand-in for the framework's grid column: a titled cell per record, mapped, linked or made by the code.
package cn.cerc.ui.ssr.grid;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.ssr.block.SsrBlockItem;

public class VuiGridColumn {
    private final String title;
    private final String field;
    private final Map<String, String> map = new LinkedHashMap<>();
    private final List<String> list = new ArrayList<>();
    private Supplier<String> url;
    private Supplier<String> value;
    private int display = ViewDisplay.选择显示.ordinal();
    private DataSet dataSet = new DataSet();

    /** The width is the column's share of the row; the plain table sizes itself. */
    public VuiGridColumn(String title, String field, int width) {
        this.title = title;
        this.field = field;
    }

    public String title() {
        return title;
    }

    void dataSet(DataSet dataSet) {
        this.dataSet = dataSet;
    }

    /** The grid's data set, positioned on the record being drawn. */
    protected DataSet dataSet() {
        return dataSet;
    }

    protected String field() {
        return field;
    }

    /** Where the code gives it, the value (for a check box, the posted value) of the current record. */
    protected String value() {
        return value == null ? dataSet.current().getText(field) : value.get();
    }

    public VuiGridColumn value(Supplier<String> value) {
        this.value = value;
        return this;
    }

    public VuiGridColumn url(Supplier<String> url) {
        this.url = url;
        return this;
    }

    public VuiGridColumn onCallback(String name, Supplier<String> callback) {
        if ("url".equals(name))
            this.url = callback;
        return this;
    }

    public VuiGridColumn toMap(String key, String text) {
        map.put(key, text);
        return this;
    }

    public VuiGridColumn toMap(Map<String, String> items) {
        map.putAll(items);
        return this;
    }

    public VuiGridColumn toList(Enum<?>[] items) {
        for (Enum<?> item : items)
            list.add(item.name());
        return this;
    }

    public VuiGridColumn toList(String... items) {
        list.addAll(List.of(items));
        return this;
    }

    public VuiGridColumn display(int display) {
        this.display = display;
        return this;
    }

    /** "_content" is the fixed text of every cell (an action column's caption); other options style the cell. */
    public VuiGridColumn option(String key, String value) {
        if ("_content".equals(key))
            this.value = () -> value;
        return this;
    }

    boolean shown() {
        return display != ViewDisplay.默认隐藏.ordinal();
    }

    /** The cell's HTML for the current record. */
    protected String cell() {
        String body = HtmlWriter.escape(SsrBlockItem.mapped(value(), map, list));
        String link = url == null ? "" : url.get();
        return link == null || link.isEmpty() ? body : "<a href=\"" + HtmlWriter.escape(link) + "\">" + body + "</a>";
    }
}
