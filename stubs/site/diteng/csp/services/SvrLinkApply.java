// Stand-in for the central platform's link applications: the link state of a customer, the corps it may be linked to, cancelling and switching cards (SCMNetAccredit).
package site.diteng.csp.services;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import site.diteng.csp.api.ApiApplyLink;

@Component
public class SvrLinkApply implements ApiApplyLink {

    /** Head ExistLink, CardNo_, UpSupCode_, Final_ of this corp's card for its customer CusCode_ (DownCusCode_). */
    @Override
    public DataSet getLinkStatus(IHandle handle, DataRow headIn) {
        MysqlQuery card = new MysqlQuery(handle);
        card.add("select CardNo_,UpSupCode_,Final_ from %s", "SCMNetAccredit");
        card.addWhere().eq("SupCode_", handle.getCorpNo()).eq("DownCusCode_", headIn.getString("CusCode_")).build();
        card.add("order by Final_ desc");
        card.openReadonly();
        DataSet result = new DataSet().setOk();
        result.head().setValue("ExistLink", !card.eof()).setValue("CardNo_", card.getString("CardNo_"))
                .setValue("UpSupCode_", card.getString("UpSupCode_")).setValue("Final_", card.getBoolean("Final_"));
        return result;
    }

    /** The other corps of the number CorpNo_, of a user with the customer's Mobile_, of the customer's VineCorp_ or carded to it, each with this corp's card to it. */
    @Override
    public DataSet searchLinkCus(IHandle handle, DataRow headIn) {
        String corpNo = handle.getCorpNo();
        String cusCode = headIn.getString("CusCode_");
        MysqlQuery corps = new MysqlQuery(handle);
        corps.add("select CorpNo_,ShortName_ from %s", "ourinfo");
        SqlWhere where = corps.addWhere().neq("CorpNo_", corpNo).AND().eq("CorpNo_", headIn.getString("CorpNo_")).or()
                .add("CorpNo_ in (select VineCorp_ from cusinfo where CorpNo_=? and Code_=?)", corpNo, cusCode).or()
                .add("CorpNo_ in (select CusCode_ from SCMNetAccredit where SupCode_=? and DownCusCode_=?)", corpNo, cusCode);
        if (headIn.hasValue("Mobile_"))
            where.or().add("CorpNo_ in (select CorpNo_ from s_userinfo where Mobile_=?)", headIn.getString("Mobile_"));
        where.build();
        corps.add("order by CorpNo_");
        corps.openReadonly();
        DataSet result = new DataSet().setOk();
        while (corps.fetch()) {
            MysqlQuery card = new MysqlQuery(handle);
            card.add("select CardNo_,Final_ from %s", "SCMNetAccredit");
            card.addWhere().eq("SupCode_", corpNo).eq("CusCode_", corps.getString("CorpNo_")).build();
            card.add("order by Final_ desc");
            card.openReadonly();
            result.append().setValue("CorpNo_", corps.getString("CorpNo_")).setValue("ShortName_", corps.getString("ShortName_"))
                    .setValue("CardNo_", card.getString("CardNo_")).setValue("Final_", card.getBoolean("Final_"));
        }
        return result;
    }

    /** Withdraws this corp's application: its card not yet effective is deleted. */
    @Override
    public DataSet cancelApply(IHandle handle, DataRow headIn) {
        String cardNo = headIn.getString("CardNo_");
        MysqlQuery card = SvrLinkCard.card(handle, cardNo, "SupCode_");
        if (card == null)
            return SvrLinkCard.fail(Lang.as("互联卡 %s 不存在！"), cardNo);
        if (card.getBoolean("Final_"))
            return SvrLinkCard.fail(Lang.as("互联卡 %s 已经生效，无法取消申请！"), cardNo);
        card.delete();
        return new DataSet().setOk();
    }

    /** Enables (Final_ true, dated from now when it had no dates) or disables a card of this corp. */
    @Override
    public DataSet updateFinal(IHandle handle, DataRow headIn) {
        MysqlQuery card = SvrLinkCard.card(handle, headIn.getString("CardNo_"), null);
        if (card == null)
            return SvrLinkCard.fail(Lang.as("互联卡 %s 不存在！"), headIn.getString("CardNo_"));
        card.edit();
        if (headIn.getBoolean("Final_"))
            SvrLinkCard.activate(card);
        else
            card.setValue("Final_", false);
        card.post();
        return new DataSet().setOk();
    }
}
