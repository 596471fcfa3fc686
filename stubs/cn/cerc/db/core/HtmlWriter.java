// Stand-in for the framework's HTML writer: a text buffer that pages and components print into.
package cn.cerc.db.core;

public class HtmlWriter {
    private final StringBuilder text = new StringBuilder();

    /** Appends the text; String.format is applied only when arguments are given. */
    public HtmlWriter print(String value, Object... args) {
        text.append(args.length > 0 ? String.format(value, args) : value);
        return this;
    }

    public HtmlWriter println(String value, Object... args) {
        return print(value, args).print("\n");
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
