// Stand-in for the framework's where-clause builder: conditions joined by and, values passed as parameters.
package cn.cerc.db.core;

import java.util.ArrayList;
import java.util.List;

public class SqlWhere {
    private final SqlText target;
    private final List<String> conditions = new ArrayList<>();
    private final List<Object> values = new ArrayList<>();

    public SqlWhere(SqlText target) {
        this.target = target;
    }

    public SqlWhere eq(String field, Object value) {
        conditions.add(field + "=?");
        values.add(value);
        return this;
    }

    public SqlWhere between(String field, Object from, Object to) {
        conditions.add(field + " between ? and ?");
        values.add(from);
        values.add(to);
        return this;
    }

    public SqlText build() {
        if (!conditions.isEmpty()) {
            target.add("where " + String.join(" and ", conditions));
            values.forEach(target::param);
        }
        return target;
    }
}
