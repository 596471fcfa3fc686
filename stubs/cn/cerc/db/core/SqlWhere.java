// Stand-in for the framework's where-clause builder: conditions as parameters, grouped by or() and AND().
package cn.cerc.db.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import jakarta.persistence.Table;

public class SqlWhere {
    public enum LinkOptionEnum {
        All
    }

    private final SqlText target;
    // groups of branches of conditions
    private final List<List<List<String>>> groups = new ArrayList<>();
    private final List<Object> values = new ArrayList<>();
    private DataRow dataRow;

    public SqlWhere(SqlText target) {
        this.target = target;
        AND();
    }

    /** A where builder on "select * from" the entity's table, with the corp condition when its key has one. */
    public static SqlWhere create(IHandle handle, Class<?> clazz) {
        SqlWhere where = create(clazz);
        EntityKey key = clazz.getAnnotation(EntityKey.class);
        if (key != null && key.corpNo())
            where.eq(key.fields()[0], handle.getCorpNo());
        return where;
    }

    public static SqlWhere create(Class<?> clazz) {
        Table table = clazz.getAnnotation(Table.class);
        return new SqlText().add("select * from " + (table != null ? table.name() : clazz.getSimpleName())).addWhere();
    }

    public SqlWhere setDataRow(DataRow dataRow) {
        this.dataRow = dataRow;
        return this;
    }

    public SqlWhere AND() {
        groups.add(new ArrayList<>(List.of(new ArrayList<>())));
        return this;
    }

    public SqlWhere or() {
        groups.get(groups.size() - 1).add(new ArrayList<>());
        return this;
    }

    /** A condition as written, its ? marks taking the given values. */
    public SqlWhere add(String condition, Object... params) {
        List<List<String>> group = groups.get(groups.size() - 1);
        group.get(group.size() - 1).add(condition);
        values.addAll(Arrays.asList(params));
        return this;
    }

    /** field = the data row's value of the field (named without its table alias); skipped when it has none. */
    public SqlWhere eq(String field) {
        String key = field.substring(field.lastIndexOf('.') + 1);
        return dataRow != null && dataRow.hasValue(key) ? eq(field, dataRow.getValue(key)) : this;
    }

    public SqlWhere eq(String field, Object value) {
        return value == null ? add(field + " is null") : add(field + "=?", value);
    }

    public SqlWhere neq(String field, Object value) {
        return add(field + "<>?", value);
    }

    public SqlWhere gt(String field, Object value) {
        return add(field + ">?", value);
    }

    public SqlWhere gte(String field, Object value) {
        return add(field + ">=?", value);
    }

    public SqlWhere lt(String field, Object value) {
        return add(field + "<?", value);
    }

    public SqlWhere lte(String field, Object value) {
        return add(field + "<=?", value);
    }

    public SqlWhere between(String field, Object from, Object to) {
        return add(field + " between ? and ?", from, to);
    }

    /** field in the values; no values match no row. */
    public SqlWhere in(String field, Collection<?> items) {
        if (items.isEmpty())
            return add("1=0");
        return add(field + " in (" + String.join(",", items.stream().map(item -> "?").toList()) + ")", items.toArray());
    }

    /** field in the comma-separated values. */
    public SqlWhere in(String field, String items) {
        return in(field, Arrays.stream(items.split(",")).map(String::trim).filter(item -> !item.isEmpty()).toList());
    }

    public SqlWhere like(String field, String value) {
        return like(field, value, LinkOptionEnum.All);
    }

    public SqlWhere like(String field, String value, LinkOptionEnum option) {
        return add(field + " like ?", "%" + value + "%");
    }

    public SqlWhere isNull(String field, boolean isNull) {
        return add(field + (isNull ? " is null" : " is not null"));
    }

    /** Appends "where ..." with its values to the SQL text (nothing when no condition was given). */
    public SqlText build() {
        List<String> parts = new ArrayList<>();
        for (List<List<String>> group : groups) {
            List<String> branches = group.stream().filter(branch -> !branch.isEmpty())
                    .map(branch -> String.join(" and ", branch)).toList();
            if (branches.size() > 1)
                parts.add("(" + String.join(" or ", branches.stream().map(item -> "(" + item + ")").toList()) + ")");
            else if (branches.size() == 1)
                parts.add(branches.get(0));
        }
        if (!parts.isEmpty()) {
            target.add("where " + (parts.size() == 1 ? parts.get(0)
                    : String.join(" and ", parts.stream().map(item -> "(" + item + ")").toList())));
            values.forEach(target::param);
        }
        return target;
    }
}
