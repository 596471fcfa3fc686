// Stand-in for the framework's MySQL query: opens its SQL into the data set, and post() inserts or updates by UID_.
package cn.cerc.db.mysql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlText;
import cn.cerc.db.core.SqlWhere;

public class MysqlQuery extends DataSet {
    private static final Pattern TABLE = Pattern.compile("\\bfrom\\s+`?(\\w+)`?", Pattern.CASE_INSENSITIVE);
    private final IHandle handle;
    private final SqlText sql = new SqlText();
    private final List<String> columns = new ArrayList<>();
    private int maximum = -1;
    private boolean inserting;

    public MysqlQuery(IHandle handle) {
        this.handle = handle;
    }

    public MysqlQuery add(String text, Object... args) {
        sql.add(args.length > 0 ? String.format(text, args) : text);
        return this;
    }

    public void setMaximum(int maximum) {
        this.maximum = maximum;
    }

    public SqlWhere addWhere() {
        return new SqlWhere(sql);
    }

    public MysqlQuery open() {
        String text = sql.text();
        if (maximum >= 0 && !text.toLowerCase().contains(" limit "))
            text += " limit " + maximum;
        records().clear();
        columns.clear();
        try (Connection conn = MysqlServer.getConnection();
                PreparedStatement ps = MysqlServer.prepare(conn, text, sql.params(), false);
                ResultSet rs = ps.executeQuery()) {
            ResultSetMetaData meta = rs.getMetaData();
            for (int i = 1; i <= meta.getColumnCount(); i++)
                columns.add(meta.getColumnLabel(i));
            while (rs.next()) {
                DataRow row = new DataRow();
                for (int i = 1; i <= columns.size(); i++)
                    row.setValue(columns.get(i - 1), read(rs.getObject(i)));
                records().add(row);
            }
        } catch (SQLException e) {
            throw new RuntimeException(e.getMessage() + ": " + text, e);
        }
        first();
        return this;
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
        if (value instanceof java.math.BigDecimal decimal)
            return decimal.doubleValue();
        return value;
    }

    @Override
    public DataSet append() {
        inserting = true;
        return super.append();
    }

    @Override
    public void edit() {
        inserting = false;
    }

    @Override
    public void post() {
        Matcher matcher = TABLE.matcher(sql.text());
        if (!matcher.find())
            throw new IllegalStateException("no table in: " + sql.text());
        String table = matcher.group(1);
        DataRow row = current();
        List<String> fields = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        for (String column : columns) {
            if (!"UID_".equalsIgnoreCase(column) && row.items().containsKey(column)) {
                fields.add(column);
                values.add(row.getValue(column));
            }
        }
        String text;
        if (inserting) {
            text = String.format("insert into %s (%s) values (%s)", table, String.join(",", fields),
                    String.join(",", fields.stream().map(f -> "?").toList()));
        } else {
            text = String.format("update %s set %s where UID_=?", table,
                    String.join(",", fields.stream().map(f -> f + "=?").toList()));
            values.add(row.getValue("UID_"));
        }
        try (Connection conn = MysqlServer.getConnection();
                PreparedStatement ps = MysqlServer.prepare(conn, text, values, inserting)) {
            ps.executeUpdate();
            if (inserting) {
                try (ResultSet keys = ps.getGeneratedKeys()) {
                    if (keys.next())
                        row.setValue("UID_", keys.getLong(1));
                }
            }
        } catch (SQLException e) {
            throw new RuntimeException(e.getMessage() + ": " + text, e);
        }
        inserting = false;
    }
}
