// Stand-in for the framework's SQL query base: a data set with its SQL text and a read-only flag.
package cn.cerc.db.core;

public class SqlQuery extends DataSet {
    private final SqlText sql = new SqlText(SqlServerType.Mysql);
    private boolean readonly;

    public SqlText sql() {
        return sql;
    }

    public boolean readonly() {
        return readonly;
    }

    public SqlQuery setReadonly(boolean readonly) {
        this.readonly = readonly;
        return this;
    }
}
