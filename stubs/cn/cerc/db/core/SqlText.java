// Stand-in for the framework's SQL text: the statement text and the values bound to its ? marks.
package cn.cerc.db.core;

import java.util.ArrayList;
import java.util.List;

public class SqlText {
    private final StringBuilder text = new StringBuilder();
    private final List<Object> params = new ArrayList<>();

    public SqlText add(String value) {
        if (text.length() > 0)
            text.append(' ');
        text.append(value);
        return this;
    }

    public SqlText param(Object value) {
        params.add(value);
        return this;
    }

    public String text() {
        return text.toString();
    }

    public List<Object> params() {
        return params;
    }
}
