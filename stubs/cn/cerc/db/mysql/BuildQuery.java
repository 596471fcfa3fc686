// Stand-in for the framework's query builder: conditions as parameters after the select text, then the order; opens a MysqlQuery.
package cn.cerc.db.mysql;

import java.util.Arrays;
import java.util.List;
import java.util.stream.IntStream;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;

public class BuildQuery {
    private final MysqlQuery query;
    private final SqlWhere where;
    private String orderText = "";

    public BuildQuery(IHandle handle) {
        this.query = new MysqlQuery(handle);
        this.where = query.addWhere();
    }

    /** field = value; a text ending in "*" matches as a prefix ("PY*"), a lone "*" matches all. */
    public BuildQuery byField(String field, Object value) {
        if (value instanceof String text && text.endsWith("*")) {
            if (text.length() > 1)
                where.add(field + " like ?", text.substring(0, text.length() - 1) + "%");
        } else
            where.eq(field, value);
        return this;
    }

    public BuildQuery byBetween(String field, Object from, Object to) {
        where.between(field, from, to);
        return this;
    }

    /** Any of the fields contains the text. */
    public BuildQuery byLink(String[] fields, String text) {
        where.AND();
        for (int i = 0; i < fields.length; i++) {
            if (i > 0)
                where.or();
            where.like(fields[i], text);
        }
        where.AND();
        return this;
    }

    public BuildQuery byRange(String field, String... values) {
        where.in(field, Arrays.asList(values));
        return this;
    }

    public BuildQuery byRange(String field, int... values) {
        where.in(field, IntStream.of(values).boxed().toList());
        return this;
    }

    /** A condition as written, kept in parentheses. */
    public BuildQuery byParam(String text) {
        where.add("(" + text + ")");
        return this;
    }

    public BuildQuery add(String text, Object... args) {
        query.add(text, args);
        return this;
    }

    public void setOrderText(String orderText) {
        this.orderText = orderText;
    }

    public void setMaximum(int maximum) {
        query.setMaximum(maximum);
    }

    public MysqlQuery dataSet() {
        return query;
    }

    public MysqlQuery open() {
        build();
        return query.open();
    }

    public MysqlQuery openReadonly() {
        build();
        return query.openReadonly();
    }

    private void build() {
        // "select [distinct] %s ..." left unformatted is the row-limit slot, which MySQL fills at the end (setMaximum)
        String command = query.sql().command();
        String text = command.replaceFirst("(?i)^(\\s*select\\s+(distinct\\s+)?)%s\\s", "$1");
        if (!text.equals(command)) {
            List<Object> params = List.copyOf(query.sql().params());
            query.sql().clear().add(text);
            query.sql().params().addAll(params);
        }
        where.build();
        if (!orderText.isEmpty())
            query.add(orderText);
    }
}
