// Stand-in for the framework's MySQL server: JDBC connections to MariaDB from the db.url/db.user/db.password settings.
package cn.cerc.db.mysql;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.ServerConfig;

public class MysqlServer {

    public static String getUrl() {
        return ServerConfig.getProperty("db.url", "jdbc:mariadb://127.0.0.1:3306/crm");
    }

    public static Connection getConnection(String url) throws SQLException {
        return DriverManager.getConnection(url, ServerConfig.getProperty("db.user", "root"),
                ServerConfig.getProperty("db.password", ""));
    }

    public static Connection getConnection() throws SQLException {
        return getConnection(getUrl());
    }

    static PreparedStatement prepare(Connection conn, String sql, List<Object> params, boolean keys)
            throws SQLException {
        PreparedStatement ps = keys ? conn.prepareStatement(sql, PreparedStatement.RETURN_GENERATED_KEYS)
                : conn.prepareStatement(sql);
        for (int i = 0; i < params.size(); i++) {
            Object value = params.get(i);
            if (value instanceof Datetime datetime)
                value = Timestamp.valueOf(datetime.asLocalDateTime());
            else if (value instanceof Enum<?> item)
                value = item.ordinal();
            ps.setObject(i + 1, value);
        }
        return ps;
    }
}
