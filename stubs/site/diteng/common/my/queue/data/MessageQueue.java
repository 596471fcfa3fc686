// Stand-in for the platform's user message queue: a message (subject, HTML content) put in a user's inbox.
package site.diteng.common.my.queue.data;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlServer;

public class MessageQueue {
    private final String userCode;
    private String corpNo;
    private String subject = "";
    private final StringBuilder content = new StringBuilder();

    public MessageQueue(String userCode) {
        this.userCode = userCode;
    }

    public void setCorpNo(String corpNo) {
        this.corpNo = corpNo;
    }

    public void setSubject(String subject, Object... args) {
        this.subject = args.length == 0 ? subject : String.format(subject, args);
    }

    public void append(String text, Object... args) {
        content.append(args.length == 0 ? text : String.format(text, args));
    }

    /** Delivers the message to the user of the corp (the handle's corp unless set). */
    public void send(IHandle handle) {
        String sql = "insert into user_message (corp_no_, user_code_, subject_, content_, create_user_, create_time_)"
                + " values (?,?,?,?,?,?)";
        try (Connection conn = MysqlServer.getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, corpNo != null ? corpNo : handle.getCorpNo());
            ps.setString(2, userCode);
            ps.setString(3, subject);
            ps.setString(4, content.toString());
            ps.setString(5, handle.getUserCode());
            ps.setTimestamp(6, Timestamp.valueOf(LocalDateTime.now()));
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }
}
