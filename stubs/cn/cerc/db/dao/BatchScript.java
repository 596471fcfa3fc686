// Stand-in for the framework's batch script: SQL lines collected by add(), run as ;-separated statements by exec().
package cn.cerc.db.dao;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlServer;

public class BatchScript {
    private final StringBuilder text = new StringBuilder();

    public BatchScript(IHandle handle) {
    }

    public BatchScript add(String sql, Object... args) {
        text.append(args.length > 0 ? String.format(sql, args) : sql).append('\n');
        return this;
    }

    public BatchScript clean() {
        text.setLength(0);
        return this;
    }

    public BatchScript exec() {
        try (Connection conn = MysqlServer.getConnection(); Statement st = conn.createStatement()) {
            for (String sql : text.toString().split(";\\s*\n"))
                if (!sql.isBlank())
                    st.executeUpdate(sql);
        } catch (SQLException e) {
            throw new RuntimeException(e.getMessage() + ": " + text, e);
        }
        return this;
    }
}
