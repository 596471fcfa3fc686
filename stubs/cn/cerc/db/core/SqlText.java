// Stand-in for the framework's SQL text: the statement with ? marks, the values bound to them, and a row offset.
package cn.cerc.db.core;

import java.util.ArrayList;
import java.util.List;

public class SqlText {
    private final StringBuilder command = new StringBuilder();
    private final List<Object> params = new ArrayList<>();
    private int offset;

    public SqlText() {
    }

    public SqlText(SqlServerType type) {
    }

    /** Appends a line; String.format is applied only when arguments are given. */
    public SqlText add(String text, Object... args) {
        if (command.length() > 0)
            command.append(' ');
        command.append(args.length > 0 ? String.format(text, args) : text);
        return this;
    }

    /** Appends another statement part together with its values. */
    public SqlText add(SqlText other) {
        add(other.command.toString());
        params.addAll(other.params);
        return this;
    }

    SqlText param(Object value) {
        params.add(value);
        return this;
    }

    public SqlWhere addWhere() {
        return new SqlWhere(this);
    }

    public SqlText setOffset(int offset) {
        this.offset = offset;
        return this;
    }

    public int offset() {
        return offset;
    }

    /** The statement with ? marks, as it is executed. */
    public String command() {
        return command.toString();
    }

    public List<Object> params() {
        return params;
    }

    public SqlText clear() {
        command.setLength(0);
        params.clear();
        offset = 0;
        return this;
    }

    /** The statement with its values written in as literals (for callers that carry the text on). */
    public String text() {
        StringBuilder sb = new StringBuilder();
        int next = 0;
        char quote = 0;
        String text = command.toString();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (quote != 0) {
                if (c == '\\' && i + 1 < text.length())
                    sb.append(c).append(text.charAt(++i));
                else {
                    if (c == quote)
                        quote = 0;
                    sb.append(c);
                }
            } else if (c == '\'' || c == '"') {
                quote = c;
                sb.append(c);
            } else if (c == '?' && next < params.size())
                sb.append(literal(params.get(next++)));
            else
                sb.append(c);
        }
        return sb.toString();
    }

    private static String literal(Object value) {
        if (value == null)
            return "null";
        if (value instanceof Boolean bool)
            return bool ? "1" : "0";
        if (value instanceof Enum<?> item)
            return String.valueOf(item.ordinal());
        if (value instanceof Number)
            return value.toString();
        return "'" + Utils.safeString(value.toString()) + "'";
    }
}
