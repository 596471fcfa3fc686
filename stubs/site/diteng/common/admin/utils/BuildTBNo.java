// Stand-in for the platform's document numbering: type + yyMMdd + a 5-digit daily sequence per corp, counted in s_tbno.
package site.diteng.common.admin.utils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlServer;
import site.diteng.common.admin.other.TBType;

public class BuildTBNo {

    public static String CreateOfTB(IHandle handle, TBType tb) {
        String date = LocalDate.now().format(DateTimeFormatter.ofPattern("yyMMdd"));
        String sql = "insert into s_tbno (CorpNo_,TB_,Date_,Seq_) values (?,?,?,LAST_INSERT_ID(1))"
                + " on duplicate key update Seq_=LAST_INSERT_ID(Seq_+1)";
        try (Connection conn = MysqlServer.getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, handle.getCorpNo());
            ps.setString(2, tb.name());
            ps.setString(3, date);
            ps.executeUpdate();
            try (ResultSet rs = conn.createStatement().executeQuery("select LAST_INSERT_ID()")) {
                rs.next();
                return String.format("%s%s%05d", tb.name(), date, rs.getLong(1));
            }
        } catch (SQLException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }
}
