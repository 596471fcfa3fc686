// Stand-in for the platform's coupon type base: reads a coupon's Config_, adds its lines to an order and marks a grant used.
package site.diteng.common.ord.forms.coupon;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ISession;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;

public abstract class CouponKind implements ICoupon, IHandle {
    private ISession session;

    public void setSession(ISession session) {
        this.session = session;
    }

    @Override
    public ISession getSession() {
        return session;
    }

    /** The Config_ of coupon code of this corp as a DataSet (empty when none). */
    protected DataSet config(String code) {
        MysqlQuery query = new MysqlQuery(this);
        query.add("select Config_ from %s", "t_coupon_h");
        query.addWhere().eq("CorpNo_", getCorpNo()).eq("Code_", code).build();
        query.openReadonly();
        return new DataSet().setJson(query.eof() ? "" : query.getString("Config_"));
    }

    /** Appends a line to the order tbNo, in the lines table of its type (DE, OD, BE), description from PartInfo. */
    protected void addLine(String tbNo, String partCode, String desc, double num, double up, String remark) {
        String table = switch (Utils.copy(tbNo, 1, 2)) {
            case "DE" -> "TranDEB";
            case "OD" -> "OrdB";
            case "BE" -> "TranB2B";
            default -> throw new IllegalArgumentException(Lang.as("此单别暂不支持优惠券使用"));
        };
        MysqlQuery part = new MysqlQuery(this);
        part.add("select Desc_,Spec_,Unit_ from %s", "PartInfo");
        part.addWhere().eq("CorpNo_", getCorpNo()).eq("Code_", partCode).build();
        part.openReadonly();
        MysqlQuery lines = new MysqlQuery(this);
        lines.add("select * from %s", table);
        lines.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", tbNo).build();
        lines.open();
        int it = 0;
        while (lines.fetch())
            it = Math.max(it, lines.getInt("It_"));
        lines.append();
        lines.setValue("CorpNo_", getCorpNo());
        lines.setValue("TBNo_", tbNo);
        lines.setValue("It_", it + 1);
        lines.setValue("PartCode_", partCode);
        lines.setValue("Desc_", part.eof() ? desc : part.getString("Desc_"));
        lines.setValue("Spec_", part.eof() ? "" : part.getString("Spec_"));
        lines.setValue("Unit_", part.eof() ? "" : part.getString("Unit_"));
        lines.setValue("Num_", num);
        lines.setValue("OriUP_", up);
        lines.setValue("OriAmount_", Utils.roundTo(num * up, -2));
        lines.setValue("Remark_", remark);
        lines.post();
    }

    /** Marks grant it of coupon code used now. */
    protected void markUsed(String code, int it) {
        MysqlQuery query = new MysqlQuery(this);
        query.add("select * from %s", "t_coupon_b");
        query.addWhere().eq("CorpNo_", getCorpNo()).eq("Code_", code).eq("It_", it).build();
        query.open();
        while (query.fetch()) {
            query.edit();
            query.setValue("Status_", 1);
            query.setValue("UseDate_", new Datetime());
            query.post();
        }
    }
}
