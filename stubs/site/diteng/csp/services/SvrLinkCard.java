// Stand-in for the central platform's link cards: one table SCMNetAccredit for all corps, each card read and kept from its supplier's (SupCode_) or customer's (CusCode_) side.
package site.diteng.csp.services;

import java.util.List;
import java.util.TreeSet;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Datetime.DateType;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import site.diteng.csp.api.ApiLinkCard;
import site.diteng.csp.api.ApiLinkCard2;

@Component
public class SvrLinkCard implements ApiLinkCard2, ApiLinkCard {
    private static final List<String> UPLOADS = List.of("CusUpload_", "SupUpload_", "CardUpload_", "PartUpload_");
    private static final List<String> DOWNLOADS = List.of("CusDownload_", "SupDownload_", "CardDownload_");

    /** The cards this corp is a side of, with the corps' and the customer's supplier record's short names. */
    @Override
    public DataSet Download(IHandle handle, DataRow headIn) {
        String corpNo = handle.getCorpNo();
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select a.*,a.Type_ as CardType_,s.ShortName_ as SupName,c.ShortName_ as CusName,"
                + "u.ShortName_ as UpSupName_ from %s a", "SCMNetAccredit");
        query.add("left join %s s on s.CorpNo_=a.SupCode_ left join %s c on c.CorpNo_=a.CusCode_", "ourinfo", "ourinfo");
        query.add("left join %s u on u.CorpNo_=a.CusCode_ and u.Code_=a.UpSupCode_", "supinfo");
        SqlWhere where = query.addWhere().eq("a.SupCode_", corpNo).or().eq("a.CusCode_", corpNo).AND();
        if (headIn.hasValue("OnlyCus"))
            where.eq("a.CusCode_", headIn.getString("OnlyCus"));
        if (headIn.getBoolean("OnlySup"))
            where.eq("a.SupCode_", corpNo);
        for (String field : List.of("CardNo_", "SupCode_", "CusCode_"))
            if (headIn.hasValue(field))
                where.eq("a." + field, headIn.getString(field));
        if (headIn.hasValue("CusName"))
            where.like("c.ShortName_", headIn.getString("CusName"));
        if (headIn.hasValue("CusArea_") && !"*".equals(headIn.getString("CusArea_")))
            where.eq("a.CusArea_", headIn.getString("CusArea_"));
        if (headIn.hasValue("Final_"))
            where.eq("a.Final_", headIn.getBoolean("Final_"));
        FastDate from = date(headIn, "AppDate_From");
        if (from != null)
            where.gte("a.AppDate_", from);
        FastDate to = date(headIn, "AppDate_To");
        if (to != null)
            where.lt("a.AppDate_", to.inc(DateType.Day, 1));
        if (headIn.hasValue("SearchText_")) {
            String text = headIn.getString("SearchText_");
            where.AND().like("a.CardNo_", text).or().like("s.ShortName_", text).or().like("c.ShortName_", text);
        }
        where.build();
        query.add("order by a.AppDate_ desc,a.CardNo_");
        if (headIn.hasValue("MaxRecord_"))
            query.setMaximum(headIn.getInt("MaxRecord_"));
        query.openReadonly();
        DataSet result = new DataSet().setOk();
        result.appendDataSet(query);
        return result;
    }

    /** The share flags of the corp's side: Upload_ ones of the customer, Download_ ones of the supplier. */
    @Override
    public DataSet Modify(IHandle handle, DataRow headIn) {
        MysqlQuery card = card(handle, headIn.getString("CardNo_"), null);
        if (card == null)
            return fail(Lang.as("互联卡 %s 不存在！"), headIn.getString("CardNo_"));
        boolean customer = handle.getCorpNo().equals(card.getString("CusCode_"));
        card.edit();
        for (String field : customer ? UPLOADS : DOWNLOADS)
            if (headIn.exists(field))
                card.setValue(field, headIn.getBoolean(field));
        card.post();
        return new DataSet().setOk();
    }

    /** The customer corp registers a card with its password: the card becomes its link to the issuing supplier. */
    @Override
    public DataSet CusLinkActive(IHandle handle, DataRow headIn) {
        String cardNo = headIn.getString("CardNo_");
        MysqlQuery card = find(handle, cardNo);
        if (card == null)
            return fail(Lang.as("互联卡 %s 不存在！"), cardNo);
        if (!headIn.hasValue("CusPassword_") || !card.getString("CusPassword_").equals(headIn.getString("CusPassword_")))
            return fail(Lang.as("互联卡 %s 的连接密码不正确！"), cardNo);
        String corpNo = handle.getCorpNo();
        if (corpNo.equals(card.getString("SupCode_")))
            return fail(Lang.as("不允许与本帐套互联！"));
        if (!card.getString("CusCode_").isEmpty() && !corpNo.equals(card.getString("CusCode_")))
            return fail(Lang.as("互联卡 %s 已被其它帐套使用！"), cardNo);
        if (card.getBoolean("Final_") && corpNo.equals(card.getString("CusCode_")))
            return fail(Lang.as("互联卡 %s 已经生效，无需重复登记！"), cardNo);
        card.edit();
        card.setValue("CusCode_", corpNo);
        activate(card);
        card.post();
        return new DataSet().setOk();
    }

    /** This corp's supplier record of the card's supplier corp (supinfo Code_, "" to clear). */
    @Override
    public DataSet SetSupLink(IHandle handle, DataRow headIn) {
        MysqlQuery card = card(handle, headIn.getString("CardNo_"), "CusCode_");
        if (card == null)
            return fail(Lang.as("互联卡 %s 不存在！"), headIn.getString("CardNo_"));
        String supCode = headIn.getString("UpSupCode_");
        if (!supCode.isEmpty() && !exists(handle, "supinfo", supCode))
            return fail(Lang.as("供应商 %s 不存在！"), supCode);
        card.edit();
        card.setValue("UpSupCode_", supCode);
        card.post();
        return new DataSet().setOk();
    }

    /** The supplier activates its card with the supplier password for one of its customers (whose corp, when known and the card has none, becomes the card's). */
    @Override
    public DataSet SupLinkActive(IHandle handle, DataRow headIn) {
        String cardNo = headIn.getString("CardNo_");
        MysqlQuery card = card(handle, cardNo, "SupCode_");
        if (card == null)
            return fail(Lang.as("互联卡 %s 不存在！"), cardNo);
        if (!headIn.hasValue("SupPassword_") || !card.getString("SupPassword_").equals(headIn.getString("SupPassword_")))
            return fail(Lang.as("互联卡 %s 的激活密码不正确！"), cardNo);
        if (card.getBoolean("Final_") && !card.getString("DownCusCode_").isEmpty())
            return fail(Lang.as("互联卡 %s 已经生效，无需重复激活！"), cardNo);
        String cusCode = headIn.getString("DownCusCode_");
        MysqlQuery cus = new MysqlQuery(handle);
        cus.add("select VineCorp_ from %s", "cusinfo");
        cus.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Code_", cusCode).build();
        if (cus.openReadonly().eof())
            return fail(Lang.as("客户 %s 不存在！"), cusCode);
        card.edit();
        card.setValue("DownCusCode_", cusCode);
        if (card.getString("CusCode_").isEmpty() && !handle.getCorpNo().equals(cus.getString("VineCorp_")))
            card.setValue("CusCode_", cus.getString("VineCorp_"));
        activate(card);
        card.post();
        return new DataSet().setOk();
    }

    @Override
    public DataSet delete(IHandle handle, DataRow headIn) {
        MysqlQuery card = card(handle, headIn.getString("LinkCard_"), "SupCode_");
        if (card == null)
            return fail(Lang.as("互联卡 %s 不存在！"), headIn.getString("LinkCard_"));
        card.delete();
        return new DataSet().setOk();
    }

    /** The supplier's customer record of the card's customer corp (cusinfo Code_, "" to clear). */
    @Override
    public DataSet SetCusLink(IHandle handle, DataRow headIn) {
        MysqlQuery card = card(handle, headIn.getString("CardNo_"), "SupCode_");
        if (card == null)
            return fail(Lang.as("互联卡 %s 不存在！"), headIn.getString("CardNo_"));
        String cusCode = headIn.getString("DownCusCode_");
        if (!cusCode.isEmpty() && !exists(handle, "cusinfo", cusCode))
            return fail(Lang.as("客户 %s 不存在！"), cusCode);
        card.edit();
        card.setValue("DownCusCode_", cusCode);
        card.post();
        return new DataSet().setOk();
    }

    /** Per month YMFrom_..YMTo_: the card customer's sales orders in the supplier's book, effective (Effect_) and draft (Draft_). */
    @Override
    public DataSet getdeInfo(IHandle handle, DataRow headIn) {
        MysqlQuery card = card(handle, headIn.getString("LinkCard_"), "SupCode_");
        if (card == null)
            return fail(Lang.as("互联卡 %s 不存在！"), headIn.getString("LinkCard_"));
        String ymFrom = headIn.getString("YMFrom_");
        String ymTo = headIn.getString("YMTo_");
        if (!ymFrom.matches("\\d{6}") || !ymTo.matches("\\d{6}"))
            return fail(Lang.as("年月必须为 yyyyMM 格式！"));
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select date_format(TBDate_,'%%Y%%m') as YM_,sum(Status_=1) as Effect_,sum(Status_=0) as Draft_ from %s",
                "OrdH");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("CusCode_", card.getString("DownCusCode_"))
                .gte("TBDate_", new FastDate(ymFrom)).lt("TBDate_", new FastDate(ymTo).inc(DateType.Month, 1)).build();
        query.add("group by YM_");
        query.openReadonly();
        DataSet result = new DataSet().setOk();
        for (Datetime ym = new Datetime(ymFrom); ym.getYearMonth().compareTo(ymTo) <= 0; ym = ym.inc(DateType.Month, 1)) {
            boolean found = query.locate("YM_", ym.getYearMonth());
            result.append().setValue("YM_", ym.getYearMonth()).setValue("Effect_", found ? query.getDouble("Effect_") : 0)
                    .setValue("Draft_", found ? query.getDouble("Draft_") : 0);
        }
        return result;
    }

    /** The supplier moves its cards of the rows to the head's NewCusArea_. */
    @Override
    public DataSet UpdateCusArea(IHandle handle, DataSet dataIn) {
        String area = dataIn.head().getString("NewCusArea_");
        if (area.isEmpty())
            return fail(Lang.as("区域不允许为空！"));
        for (DataRow row : dataIn.records()) {
            MysqlQuery card = card(handle, row.getString("CardNo_"), "SupCode_");
            if (card == null)
                return fail(Lang.as("互联卡 %s 不存在！"), row.getString("CardNo_"));
            card.edit();
            card.setValue("CusArea_", area);
            card.post();
        }
        return new DataSet().setOk();
    }

    /** The areas in use: those of the corp's downstream cards and its customers' sales areas. */
    @Override
    public DataSet GetAreaList(IHandle handle) {
        TreeSet<String> areas = new TreeSet<>();
        MysqlQuery cards = new MysqlQuery(handle);
        cards.add("select distinct CusArea_ as Code_ from %s", "SCMNetAccredit");
        cards.addWhere().eq("SupCode_", handle.getCorpNo()).build();
        cards.openReadonly().forEach(row -> areas.add(row.getString("Code_")));
        MysqlQuery cus = new MysqlQuery(handle);
        cus.add("select distinct SalesArea_ as Code_ from %s", "cusinfo");
        cus.addWhere().eq("CorpNo_", handle.getCorpNo()).build();
        cus.openReadonly().forEach(row -> areas.add(row.getString("Code_")));
        DataSet result = new DataSet().setOk();
        areas.stream().filter(area -> !area.isEmpty()).forEach(area -> result.append().setValue("Code_", area));
        return result;
    }

    /** The effective cards of customer corp CusCorpNo_. */
    @Override
    public DataSet getLinkInfo(IHandle handle, DataRow headIn) {
        return Download(handle, DataRow.of("CusCode_", headIn.getString("CusCorpNo_"), "Final_", true));
    }

    /** The user (and token) of this corp's side that the other side's calls run as. */
    @Override
    public DataSet updateAuthorization(IHandle handle, DataRow headIn) {
        MysqlQuery card = card(handle, headIn.getString("CardNo_"), null);
        if (card == null)
            return fail(Lang.as("互联卡 %s 不存在！"), headIn.getString("CardNo_"));
        String side = handle.getCorpNo().equals(card.getString("CusCode_")) ? "Cus" : "Sup";
        String userCode = headIn.getString(side + "UserCode_");
        MysqlQuery user = new MysqlQuery(handle);
        user.add("select Code_ from %s", "s_userinfo");
        user.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Code_", userCode).build();
        if (!userCode.isEmpty() && user.openReadonly().eof())
            return fail(Lang.as("用户 %s 不存在！"), userCode);
        card.edit();
        card.setValue(side + "UserCode_", userCode);
        card.setValue(side + "UserToken_", headIn.getString(side + "UserToken_"));
        card.post();
        return new DataSet().setOk();
    }

    /** The card of the number, null when there is none. */
    static MysqlQuery find(IHandle handle, String cardNo) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "SCMNetAccredit");
        query.addWhere().eq("CardNo_", cardNo).build();
        return query.open().eof() ? null : query;
    }

    /** The card of the number whose side (SupCode_ or CusCode_; null: either) is this corp, else null. */
    static MysqlQuery card(IHandle handle, String cardNo, String side) {
        MysqlQuery card = find(handle, cardNo);
        if (card == null)
            return null;
        String corpNo = handle.getCorpNo();
        boolean mine = side != null ? corpNo.equals(card.getString(side))
                : corpNo.equals(card.getString("SupCode_")) || corpNo.equals(card.getString("CusCode_"));
        return mine ? card : null;
    }

    /** Makes the card effective from now for a year (dates already set are kept). */
    static void activate(MysqlQuery card) {
        card.setValue("Final_", true);
        if (card.getDatetime("AccStartDate_").isEmpty()) {
            card.setValue("AccStartDate_", new Datetime());
            card.setValue("AccEndDate_", new Datetime().inc(DateType.Year, 1));
        }
    }

    static DataSet fail(String format, Object... args) {
        return new DataSet().setMessage(String.format(format, args));
    }

    private static boolean exists(IHandle handle, String table, String code) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select Code_ from %s", table);
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Code_", code).build();
        return !query.openReadonly().eof();
    }

    private static FastDate date(DataRow headIn, String field) {
        if (!headIn.hasValue(field))
            return null;
        FastDate date = headIn.getFastDate(field);
        return date.isEmpty() ? null : date;
    }
}
