// Stand-in for the framework's HTML writer: a text buffer that pages and components print into.
package cn.cerc.db.core;

public class HtmlWriter {
    private final StringBuilder text = new StringBuilder();

    public HtmlWriter print(String value) {
        text.append(value);
        return this;
    }

    public HtmlWriter println(String value) {
        text.append(value).append('\n');
        return this;
    }

    public static String escape(String value) {
        return value == null ? "" : value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    @Override
    public String toString() {
        return text.toString();
    }
}
