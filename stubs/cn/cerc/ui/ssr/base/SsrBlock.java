// Stand-in for the framework's template block: a piece of markup with ${...} markers, filled from a row, a map and a list.
package cn.cerc.ui.ssr.base;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.HtmlWriter;

public class SsrBlock {
    private final String text;
    private final Map<String, String> map = new LinkedHashMap<>();
    private final List<String> list = new ArrayList<>();
    private DataRow row = new DataRow();

    public SsrBlock(String text) {
        this.text = text;
    }

    public SsrBlock toMap(String key, String value) {
        map.put(key, value);
        return this;
    }

    public SsrBlock toMap(Map<String, String> items) {
        map.putAll(items);
        return this;
    }

    public SsrBlock toList(String item) {
        list.add(item);
        return this;
    }

    public String text() {
        return text;
    }

    /** The markup with ${field}, ${if a}/${if a==b}…${endif}, ${list.begin}…${list.end}, ${map.begin}…${map.end} filled. */
    public String html(DataRow row) {
        this.row = row;
        return render(text, new HashMap<>());
    }

    private String render(String text, Map<String, String> loop) {
        StringBuilder out = new StringBuilder();
        int pos = 0;
        while (true) {
            int start = text.indexOf("${", pos);
            int end = start < 0 ? -1 : text.indexOf('}', start);
            if (end < 0) {
                out.append(text.substring(pos));
                return out.toString();
            }
            out.append(text, pos, start);
            String token = text.substring(start + 2, end).trim();
            pos = end + 1;
            if (token.startsWith("if ") || token.equals("list.begin") || token.equals("map.begin")) {
                String close = token.startsWith("if ") ? "endif" : token.replace("begin", "end");
                int closeAt = findClose(text, pos, token.startsWith("if ") ? "if " : token, close);
                String inner = text.substring(pos, closeAt);
                pos = text.indexOf('}', closeAt) + 1;
                if (token.startsWith("if ")) {
                    if (test(token.substring(3).trim(), loop))
                        out.append(render(inner, loop));
                } else if (token.equals("list.begin")) {
                    for (String item : list) {
                        Map<String, String> vars = new HashMap<>(loop);
                        vars.put("list.item", item);
                        out.append(render(inner, vars));
                    }
                } else {
                    for (Map.Entry<String, String> item : map.entrySet()) {
                        Map<String, String> vars = new HashMap<>(loop);
                        vars.put("map.key", item.getKey());
                        vars.put("map.value", item.getValue());
                        out.append(render(inner, vars));
                    }
                }
            } else if (!token.startsWith("define ") && !token.equals("endif") && !token.endsWith(".end"))
                out.append(HtmlWriter.escape(value(token, loop, "")));
        }
    }

    /** Where the ${close} matching an opened block starts, counting nested blocks of the same kind. */
    private static int findClose(String text, int pos, String open, String close) {
        int depth = 1;
        while (true) {
            int start = text.indexOf("${", pos);
            if (start < 0)
                return text.length();
            int end = text.indexOf('}', start);
            String token = text.substring(start + 2, end).trim();
            if (token.startsWith(open))
                depth++;
            else if (token.equals(close) && --depth == 0)
                return start;
            pos = end + 1;
        }
    }

    private String value(String name, Map<String, String> loop, String otherwise) {
        if (loop.containsKey(name))
            return loop.get(name);
        if (row.exists(name))
            return row.getString(name);
        return map.getOrDefault(name, otherwise);
    }

    private boolean test(String expr, Map<String, String> loop) {
        int eq = expr.indexOf("==");
        if (eq >= 0) {
            String left = expr.substring(0, eq).trim();
            String right = expr.substring(eq + 2).trim();
            return value(left, loop, left).equals(value(right, loop, right));
        }
        String value = value(expr, loop, "").trim();
        return "true".equalsIgnoreCase(value) || "1".equals(value);
    }
}
