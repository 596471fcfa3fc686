// Stand-in for the finance module's wallet recalculation: sets each customer's wallet balance to the sum of its wallet entries.
package site.diteng.finance;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlServer;
import cn.cerc.mis.core.IService;

@Component
public class TAppCalCusWall implements IService {

    public DataSet calCusWall(IHandle handle, DataRow headIn) throws SQLException {
        try (Connection conn = MysqlServer.getConnection(); PreparedStatement ps = conn.prepareStatement(
                "update cusinfo c set WalletAmount_=(select coalesce(sum(w.amount_),0) from t_cusinfo_wallet_detail w"
                        + " where w.corp_no_=c.CorpNo_ and w.cus_code_=c.Code_) where c.CorpNo_=?")) {
            ps.setString(1, handle.getCorpNo());
            ps.executeUpdate();
        }
        return new DataSet().setState(DataSet.STATE_OK);
    }
}
