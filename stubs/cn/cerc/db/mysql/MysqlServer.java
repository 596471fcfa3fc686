// Stand-in for the framework's MySQL server: JDBC connections from the db.* settings, shared within a thread's transaction.
package cn.cerc.db.mysql;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.ServerConfig;

public class MysqlServer {
    private static final ThreadLocal<Connection> TRANSACTION = new ThreadLocal<>();

    public static String getUrl() {
        return ServerConfig.getProperty("db.url", "jdbc:mariadb://127.0.0.1:3306/crm");
    }

    public static Connection getConnection(String url) throws SQLException {
        return DriverManager.getConnection(url, ServerConfig.getProperty("db.user", "root"),
                ServerConfig.getProperty("db.password", ""));
    }

    /** A new connection, or the thread's transaction connection (whose close() leaves it open). */
    public static Connection getConnection() throws SQLException {
        Connection conn = TRANSACTION.get();
        if (conn == null)
            return getConnection(getUrl());
        return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class<?>[] {Connection.class},
                (proxy, method, args) -> {
                    if ("close".equals(method.getName()))
                        return null;
                    try {
                        return method.invoke(conn, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                });
    }

    /** Starts the thread's transaction; false when one is already open (the caller then joins it). */
    static boolean begin() throws SQLException {
        if (TRANSACTION.get() != null)
            return false;
        Connection conn = getConnection(getUrl());
        conn.setAutoCommit(false);
        TRANSACTION.set(conn);
        return true;
    }

    static void commit() throws SQLException {
        TRANSACTION.get().commit();
    }

    static void end(boolean committed) throws SQLException {
        Connection conn = TRANSACTION.get();
        TRANSACTION.remove();
        try (conn) {
            if (!committed)
                conn.rollback();
        }
    }

    static PreparedStatement prepare(Connection conn, String sql, List<Object> params, boolean keys)
            throws SQLException {
        PreparedStatement ps = keys ? conn.prepareStatement(sql, PreparedStatement.RETURN_GENERATED_KEYS)
                : conn.prepareStatement(sql);
        for (int i = 0; i < params.size(); i++) {
            Object value = params.get(i);
            if (value instanceof FastDate date)
                value = java.sql.Date.valueOf(date.asLocalDateTime().toLocalDate());
            else if (value instanceof Datetime datetime)
                value = Timestamp.valueOf(datetime.asLocalDateTime());
            else if (value instanceof Enum<?> item)
                value = item.ordinal();
            ps.setObject(i + 1, value);
        }
        return ps;
    }
}
