// Stand-in for the platform's shopping carts: the user's current document (type, number, line count) per type, in s_shopping.
package site.diteng.common.admin.other.mall;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ISession;
import cn.cerc.db.mysql.MysqlQuery;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.ord.other.ShoppingRecord;

@Component
@Scope("prototype")
public class ShoppingImpl implements IHandle {
    private ISession session;

    public void setSession(ISession session) {
        this.session = session;
    }

    @Override
    public ISession getSession() {
        return session;
    }

    private MysqlQuery open(TBType tb) {
        MysqlQuery query = new MysqlQuery(this);
        query.add("select * from %s", "s_shopping");
        var where = query.addWhere().eq("CorpNo_", getCorpNo()).eq("UserCode_", getUserCode());
        if (tb != null)
            where.eq("TB_", tb.name());
        where.build();
        query.open();
        return query;
    }

    public ShoppingRecord read(TBType tb) {
        MysqlQuery query = open(tb);
        if (query.eof())
            return null;
        return new ShoppingRecord(query.getString("TB_"), query.getString("TBNo_"), query.getInt("Num_"));
    }

    public void write(TBType tb, String tbNo, int count) {
        MysqlQuery query = open(tb);
        if (query.eof()) {
            query.append();
            query.setValue("CorpNo_", getCorpNo());
            query.setValue("UserCode_", getUserCode());
            query.setValue("TB_", tb.name());
        } else {
            query.edit();
        }
        query.setValue("TBNo_", tbNo);
        query.setValue("Num_", count);
        query.post();
    }

    public void delete(TBType tb) {
        MysqlQuery query = open(tb);
        while (query.fetch())
            query.delete();
    }

    public void clear() {
        delete(null);
    }

    public String getShopPage(ShoppingRecord record) {
        return String.format("TFrmTran%s.modify?tbNo=%s", record.getTb(), record.getTbNo());
    }
}
