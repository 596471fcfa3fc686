// Stand-in for the framework's query builder: field and range conditions as parameters, then opens a MysqlQuery.
package cn.cerc.db.mysql;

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

    public BuildQuery byField(String field, Object value) {
        where.eq(field, value);
        return this;
    }

    public BuildQuery byBetween(String field, Object from, Object to) {
        where.between(field, from, to);
        return this;
    }

    public BuildQuery add(String text, Object... args) {
        query.add(text, args);
        return this;
    }

    public void setOrderText(String orderText) {
        this.orderText = orderText;
    }

    public MysqlQuery open() {
        where.build();
        if (!orderText.isEmpty())
            query.add(orderText);
        return query.open();
    }
}
