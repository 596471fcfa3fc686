// Stand-in for the framework's query builder: field and range conditions as parameters, then opens a MysqlQuery.
package cn.cerc.db.mysql;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.IHandle;

public class BuildQuery {
    private final IHandle handle;
    private final List<String> conditions = new ArrayList<>();
    private final List<Object> values = new ArrayList<>();
    private final StringBuilder select = new StringBuilder();
    private String orderText = "";

    public BuildQuery(IHandle handle) {
        this.handle = handle;
    }

    public BuildQuery byField(String field, Object value) {
        conditions.add(field + "=?");
        values.add(value);
        return this;
    }

    public BuildQuery byBetween(String field, Object from, Object to) {
        conditions.add(field + " between ? and ?");
        values.add(from);
        values.add(to);
        return this;
    }

    public BuildQuery add(String text, Object... args) {
        if (select.length() > 0)
            select.append(' ');
        select.append(args.length > 0 ? String.format(text, args) : text);
        return this;
    }

    public void setOrderText(String orderText) {
        this.orderText = orderText;
    }

    public MysqlQuery open() {
        MysqlQuery query = new MysqlQuery(handle);
        query.add(select.toString());
        if (!conditions.isEmpty())
            query.add("where " + String.join(" and ", conditions));
        values.forEach(query.sql()::param);
        if (!orderText.isEmpty())
            query.add(orderText);
        return query.open();
    }
}
