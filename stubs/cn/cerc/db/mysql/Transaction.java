// Stand-in for the framework's transaction: the thread's queries share one connection; closed without commit it rolls back.
package cn.cerc.db.mysql;

import java.sql.SQLException;

import cn.cerc.db.core.IHandle;

public class Transaction implements AutoCloseable {
    private final boolean owner;
    private boolean committed;

    public Transaction(IHandle handle) {
        try {
            owner = MysqlServer.begin();
        } catch (SQLException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    public void commit() {
        try {
            if (owner)
                MysqlServer.commit();
            committed = true;
        } catch (SQLException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    @Override
    public void close() {
        if (!owner)
            return;
        try {
            MysqlServer.end(committed);
        } catch (SQLException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }
}
