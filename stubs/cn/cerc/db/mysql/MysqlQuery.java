// Stand-in for the framework's MySQL query: opens its SQL into the data set; post()/delete() insert, update or delete the row by UID_.
package cn.cerc.db.mysql;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlQuery;
import cn.cerc.db.core.SqlWhere;

public class MysqlQuery extends SqlQuery {
    private static final Pattern TABLE = Pattern.compile("\\bfrom\\s+`?(\\w+)`?", Pattern.CASE_INSENSITIVE);
    // table (lower case) -> its columns (lower case -> name)
    private static final Map<String, Map<String, String>> COLUMNS = new ConcurrentHashMap<>();
    private final IHandle handle;
    // the stored values of the rows that exist in the table
    private final Map<DataRow, Map<String, Object>> stored = new IdentityHashMap<>();
    private int maximum = -1;

    public MysqlQuery(IHandle handle) {
        this.handle = handle;
    }

    public MysqlQuery add(String text, Object... args) {
        sql().add(text, args);
        return this;
    }

    public void setMaximum(int maximum) {
        this.maximum = maximum;
    }

    public SqlWhere addWhere() {
        return sql().addWhere();
    }

    public SqlWhere addWhere(DataRow dataRow) {
        return addWhere().setDataRow(dataRow);
    }

    public MysqlQuery open() {
        setReadonly(false);
        load();
        return this;
    }

    public MysqlQuery openReadonly() {
        setReadonly(true);
        load();
        return this;
    }

    private void load() {
        String text = sql().command();
        int offset = sql().offset();
        if (!text.toLowerCase().contains(" limit ") && (maximum >= 0 || offset > 0))
            text += " limit " + (offset > 0 ? offset + "," : "") + (maximum >= 0 ? maximum : Long.MAX_VALUE);
        records().clear();
        stored.clear();
        try (Connection conn = MysqlServer.getConnection();
                PreparedStatement ps = MysqlServer.prepare(conn, text, sql().params(), false);
                ResultSet rs = ps.executeQuery()) {
            ResultSetMetaData meta = rs.getMetaData();
            List<String> columns = new ArrayList<>();
            for (int i = 1; i <= meta.getColumnCount(); i++) {
                columns.add(meta.getColumnLabel(i));
                fields().add(meta.getColumnLabel(i));
            }
            while (rs.next()) {
                DataRow row = append().current();
                for (int i = 1; i <= columns.size(); i++)
                    if (!row.exists(columns.get(i - 1)))
                        row.setValue(columns.get(i - 1), read(rs.getObject(i)));
                stored.put(row, new HashMap<>(row.items()));
            }
        } catch (SQLException e) {
            throw new RuntimeException(e.getMessage() + ": " + text, e);
        }
        first();
    }

    static Object read(Object value) {
        if (value instanceof Timestamp timestamp)
            return new Datetime(timestamp.toLocalDateTime());
        if (value instanceof LocalDateTime dateTime)
            return new Datetime(dateTime);
        if (value instanceof java.sql.Date date)
            return new FastDate(date.toLocalDate().atStartOfDay());
        if (value instanceof LocalDate date)
            return new FastDate(date.atStartOfDay());
        if (value instanceof BigDecimal decimal)
            return decimal.doubleValue();
        return value;
    }

    @Override
    public MysqlQuery clear() {
        super.clear();
        sql().clear();
        stored.clear();
        maximum = -1;
        return this;
    }

    private String table() {
        Matcher matcher = TABLE.matcher(sql().command());
        if (!matcher.find())
            throw new IllegalStateException("no table in: " + sql().command());
        return matcher.group(1);
    }

    private static Map<String, String> columns(Connection conn, String table) throws SQLException {
        Map<String, String> columns = COLUMNS.get(table.toLowerCase());
        if (columns == null) {
            columns = new HashMap<>();
            try (PreparedStatement ps = conn.prepareStatement("select * from " + table + " limit 0");
                    ResultSet rs = ps.executeQuery()) {
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
                    columns.put(rs.getMetaData().getColumnName(i).toLowerCase(), rs.getMetaData().getColumnName(i));
            }
            COLUMNS.put(table.toLowerCase(), columns);
        }
        return columns;
    }

    @Override
    public void post() {
        DataRow row = current();
        if (readonly() || row == null)
            return;
        String table = table();
        Map<String, Object> old = stored.get(row);
        String text = null;
        try (Connection conn = MysqlServer.getConnection()) {
            Map<String, String> columns = columns(conn, table);
            List<String> names = new ArrayList<>();
            List<Object> values = new ArrayList<>();
            row.items().forEach((field, value) -> {
                String column = columns.get(field.toLowerCase());
                if (column != null && !"UID_".equalsIgnoreCase(field)
                        && (old == null || !old.containsKey(field) || !Objects.equals(old.get(field), value))) {
                    names.add(column);
                    values.add(value);
                }
            });
            if (old == null) {
                text = String.format("insert into %s (%s) values (%s)", table, String.join(",", names),
                        String.join(",", names.stream().map(f -> "?").toList()));
            } else {
                if (names.isEmpty())
                    return;
                text = String.format("update %s set %s where UID_=?", table,
                        String.join(",", names.stream().map(f -> f + "=?").toList()));
                values.add(uid(old));
            }
            try (PreparedStatement ps = MysqlServer.prepare(conn, text, values, old == null)) {
                ps.executeUpdate();
                if (old == null && columns.containsKey("uid_")) {
                    try (ResultSet keys = ps.getGeneratedKeys()) {
                        if (keys.next())
                            row.setValue("UID_", keys.getLong(1));
                    }
                }
            }
        } catch (SQLException e) {
            throw new RuntimeException(e.getMessage() + ": " + text, e);
        }
        stored.put(row, new HashMap<>(row.items()));
    }

    private static Object uid(Map<String, Object> values) {
        for (var item : values.entrySet())
            if ("UID_".equalsIgnoreCase(item.getKey()) && item.getValue() != null)
                return item.getValue();
        throw new IllegalStateException("the row was read without its UID_");
    }

    @Override
    public void delete() {
        DataRow row = current();
        Map<String, Object> old = row == null ? null : stored.remove(row);
        if (!readonly() && old != null) {
            String text = String.format("delete from %s where UID_=?", table());
            try (Connection conn = MysqlServer.getConnection();
                    PreparedStatement ps = MysqlServer.prepare(conn, text, List.of(uid(old)), false)) {
                ps.executeUpdate();
            } catch (SQLException e) {
                throw new RuntimeException(e.getMessage() + ": " + text, e);
            }
        }
        super.delete();
    }
}
