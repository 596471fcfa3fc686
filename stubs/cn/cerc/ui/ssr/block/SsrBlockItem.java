// Stand-in for the framework's card slot: a titled value of the current record, optionally mapped and linked.
package cn.cerc.ui.ssr.block;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.HtmlWriter;

public class SsrBlockItem implements Supplier<String> {
    private final String title;
    private Supplier<String> value;
    private final boolean markup;
    private boolean hideTitle;
    private Supplier<String> url;
    private final Map<String, String> map = new LinkedHashMap<>();
    private final List<String> list = new ArrayList<>();
    private DataSet dataSet;

    /** value gives plain text (escaped here), or markup where markup is true. */
    public SsrBlockItem(String title, Supplier<String> value, boolean markup) {
        this.title = title == null ? "" : title;
        this.value = value;
        this.markup = markup;
    }

    /** The data set of the chunk drawing this slot (set by the block before each draw, where not set before). */
    public SsrBlockItem dataSet(DataSet dataSet) {
        this.dataSet = dataSet;
        return this;
    }

    protected DataSet dataSet() {
        return dataSet;
    }

    public SsrBlockItem hideTitle() {
        return hideTitle(true);
    }

    public SsrBlockItem hideTitle(boolean hideTitle) {
        this.hideTitle = hideTitle;
        return this;
    }

    public SsrBlockItem url(Supplier<String> url) {
        this.url = url;
        return this;
    }

    public SsrBlockItem text(String text) {
        this.value = () -> text;
        return this;
    }

    public SsrBlockItem toMap(String key, String text) {
        map.put(key, text);
        return this;
    }

    public SsrBlockItem toMap(Map<String, String> items) {
        map.putAll(items);
        return this;
    }

    public SsrBlockItem toList(String... items) {
        list.addAll(List.of(items));
        return this;
    }

    public SsrBlockItem toList(Enum<?>[] items) {
        for (Enum<?> item : items)
            list.add(item.name());
        return this;
    }

    /** The text as the map names it, else (a number) as the list item of that index, else as it is. */
    public static String mapped(String text, Map<String, String> map, List<String> list) {
        if (map.containsKey(text))
            return map.get(text);
        if (!list.isEmpty()) {
            try {
                int index = (int) Double.parseDouble(text.trim());
                if (index >= 0 && index < list.size())
                    return list.get(index);
            } catch (NumberFormatException e) {
                // not an index: shown as it is
            }
        }
        return text;
    }

    @Override
    public String get() {
        String text = mapped(value.get(), map, list);
        String body = markup ? text : HtmlWriter.escape(text);
        String link = url == null ? "" : url.get();
        if (link != null && !link.isEmpty())
            body = "<a href=\"" + HtmlWriter.escape(link) + "\">" + body + "</a>";
        return (hideTitle || title.isEmpty() ? "" : HtmlWriter.escape(title) + ": ") + body;
    }
}
