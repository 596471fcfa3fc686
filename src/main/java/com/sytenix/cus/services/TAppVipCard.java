/*
 * Handles member-card (vipcard) work for the current corp through service methods that read
 * dataIn().head() and write into dataOut(). The work covers searching and downloading cards and
 * their VipCardD point-detail rows, creating and editing cards, adjusting points and top-ups, and
 * choosing or creating a corp default card. Most point changes follow one pattern: a VipCardD row
 * records the change, then the card's Values_ moves by the same amount. Append1, Append2 and
 * Append3 each run inside a Transaction that commits only at the end. Available points are derived
 * as Values_ minus UseValues_ throughout. Default-card choices are persisted through
 * ApiVineOptions.saveOption under the BEDefaultVipCard and BEDefaultCusCode keys.
 */
package com.sytenix.cus.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlText;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.security.Permission;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.config.AccBaseFactory;
import site.diteng.common.admin.entity.TBStatusEnum;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.other.mall.bo.ShopPlatformDiaoyou;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.services.options.corp.BEDefaultCusCode;
import site.diteng.common.admin.services.options.corp.BEDefaultVipCard;
import site.diteng.common.admin.utils.BuildTBNo;
import site.diteng.common.admin.utils.PyIme;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.crm.entity.VipCardEntity;
import site.diteng.common.crm.entity.VipcarddEntity;
import site.diteng.common.crm.other.CusNotFindException;
import site.diteng.common.person.entity.GenderEnum;
import site.diteng.common.sign.DiaoyouServices;
import site.diteng.common.sign.FinanceServices;
import site.diteng.common.sign.PApiServices;
import site.diteng.common.sign.PApiToken;
import site.diteng.common.sign.PdmServices;
import site.diteng.csp.api.ApiVineOptions;
import site.diteng.csp.api.CspServer;
import site.diteng.trade.api.ApiVipCard;

/**
 * Prototype scope makes each bean lookup yield a new instance, so the dataIn/dataOut state held by
 * CustomService belongs to one instance at a time.
 */
@Component
@Scope("prototype")
@Permission("guest")
public class TAppVipCard extends CustomService implements ApiVipCard {
    /**
     * Used only in Search, to record the message of a failed integral load instead of failing the
     * search.
     */
    private static final Logger log = LoggerFactory.getLogger(TAppVipCard.class);
    /**
     * Injected user cache that Download and Download_VipCardD use to turn the AppUser_ and
     * UpdateUser_ codes into display names.
     */
    @Autowired
    private UserList userList;

    /**
     * Lists cards matching the optional head filters. It joins each card to its customer and to
     * the current month's balance row, then computes EffectValues_ per row. For corps on the
     * shop-platform list, EffectValues_ is then replaced by the externally held integral balance.
     */
    public boolean Search() {
        DataRow headIn = dataIn().head();

        // 組成SQL語句
        BuildQuery f = new BuildQuery(this);
        // The corp filter is always applied, so no filter combination can reach another corp's
        // cards.
        f.byField("v.CorpNo_", getCorpNo());
        if (headIn.hasValue("Code_"))
            f.byField("v.Code_", headIn.getString("Code_"));
        // SearchText_ is matched against every listed column through byLink, so one text can hit a
        // code, name, phone, address or pinyin code.
        if (headIn.hasValue("SearchText_"))
            f.byLink(
                    new String[]{"v.Code_", "v.Name_", "v.Phone_", "v.CusCode_", "v.Remark_", "v.Address_", "v.Tel1_",
                            "v.PYCode_", "v.VineCorp_"}, headIn.getString("SearchText_"));

        if (headIn.hasValue("CusCode_"))
            f.byField("v.CusCode_", headIn.getString("CusCode_"));
        if (headIn.hasValue("Phone_"))
            f.byField("Phone_", headIn.getString("Phone_"));
        // Status_ is only filtered when supplied. An absent value returns cards of every status,
        // including 2.
        if (headIn.hasValue("Status_")) {
            // 支持-2找出所有未生效和有效的会员卡
            int status = headIn.getInt("Status_");
            // The special value -2 widens the filter to statuses 0 and 1 together. Any other value
            // is an exact match.
            if (status == -2) {
                f.byRange("v.Status_", new int[]{0, 1});
            } else
                f.byField("v.Status_", headIn.getInt("Status_"));
        }
        if (headIn.hasValue("Level_"))
            f.byField("v.Level_", headIn.getInt("Level_"));
        if (headIn.hasValue("DisAcountType_"))
            f.byField("v.DisAcountType_", headIn.getInt("DisAcountType_"));
        // DateTo_ is read whenever DateFrom_ is present, and one day is added to it. For example,
        // an end day D becomes D+1, so AppDate_ values carrying a time on day D still fall inside
        // the range.
        if (headIn.hasValue("DateFrom_"))
            f.byBetween("v.AppDate_", headIn.getFastDate("DateFrom_"),
                    headIn.getFastDate("DateTo_").inc(Datetime.DateType.Day, 1));
        if (headIn.hasValue("AppUser_")) {
            f.byField("v.AppUser_", headIn.getString("AppUser_"));
        }
        // MaxRecord_ caps the number of rows the query returns. Without it, BuildQuery's own limit
        // applies.
        if (headIn.hasValue("MaxRecord_")) {
            f.setMaximum(headIn.getInt("MaxRecord_"));
        }

        // The selected columns are copied straight into dataOut, so any column added here appears
        // in the output rows.
        f.add("select v.CorpNo_,v.Code_,v.Phone_,v.Name_,v.Remark_,v.Status_,");
        f.add("v.Level_,v.DisAcountType_,v.Discount_,v.IntegralRate_,v.Exchange_,v.UpdateUser_,");
        f.add("v.UpdateDate_,v.AppUser_,v.AppDate_,v.UpdateKey_,v.CusCode_,v.Values_,v.UseValues_,");
        f.add("v.Default_,c.ShortName_ as CusName_,v.Tel1_,v.Address_,v.BirthDay_,va.EndAmount_ ");
        f.add("from %s v ", "vipcard");
        // The inner join keeps only cards whose customer exists with SalesMode_ = 1. Cards of
        // other customers never reach the output.
        f.add("inner join %s c on v.CorpNo_=c.CorpNo_ and v.CusCode_=c.Code_ and c.SalesMode_=1", "cusinfo");
        // A left join keeps cards that have no vipamount row, and their EndAmount_ comes back
        // empty.
        f.add("left join %s va on v.CorpNo_=va.CorpNo_ and v.Code_=va.CardNo_", "vipamount");
        // This text continues the join's ON clause, so it limits the balance row to the current
        // year-month. It does not drop cards that lack such a row.
        f.add("and va.YM_=%s", new Datetime().getYearMonth());
        f.setOrderText("order by v.Code_");
        MysqlQuery cdsTmp = f.open();

        // 根据客户代码得到客户简称
        BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
        // Rows are appended to the service's own output set, which is what the caller receives.
        DataSet dataOut = dataOut();
        cdsTmp.first();
        // Walks every fetched card row and appends one output row for each.
        while (cdsTmp.fetch()) {
            dataOut.append();
            dataOut.copyRecord(cdsTmp.current());
            // Looks up the customer's short name by CusCode_ through the batch cache loaded once
            // above, avoiding one query per row.
            dataOut.setValue("CusName", cl.getOrDefault(CusInfoEntity::getShortName_, cdsTmp.getString("CusCode_")));
            // Available points are recorded as earned minus used. For example, Values_ 500 and
            // UseValues_ 120 give EffectValues_ 380.
            dataOut.setValue("EffectValues_", dataOut.getDouble("Values_") - dataOut.getDouble("UseValues_"));
        }

        // 碟优shop会员积分从碟优服务获取
        if (ShopPlatformDiaoyou.getCorpList().contains(getCorpNo())) {
            ServiceSign svr1 = DiaoyouServices.SvrCollect.loadIntegral.callLocal(this,
                    DataRow.of("shop_no_", getCorpNo()));
            // A failed call is only logged. The search still succeeds with the locally computed
            // EffectValues_.
            if (svr1.isFail()) {
                log.warn(svr1.message());
            } else {
                // Rewinds the output set so the loop below visits every appended card again.
                dataOut.first();
                DataSet dataSet = svr1.dataOut();
                while (dataOut.fetch()) {
                    String mobile = dataOut.getString("Phone_");
                    // Cards are matched to the service data by phone number against Mobile_. A
                    // card with no match gets 0 points and no user_code_.
                    if (dataSet.locate("Mobile_", mobile)) {
                        dataOut.setValue("user_code_", dataSet.getString("user_code_"));
                        dataOut.setValue("EffectValues_", dataSet.getDouble("integral_balance_"));
                    } else
                        dataOut.setValue("EffectValues_", 0);
                }
                // The descending sort by points happens only on this branch. Other corps keep the
                // order by card code.
                dataOut.setSort("EffectValues_ desc");
            }
        }
        // Returns true whenever the query opens, including when no card matches.
        return true;
    }

    /**
     * 客户卡添加会员卡
     *
     * @param code
     * @param value
     */
    private void cusToVipCard(String code, int value) {
        // 添加会员积分明细
        BuildQuery f = new BuildQuery(this);
        // Writes the opening point-detail row for a card created by searchRepairVipCard, using TB
        // type VC and a freshly generated VC bill number.
        f.byField("CorpNo_", getCorpNo());
        // The query is opened with a maximum of zero rows, and the append below runs only when the
        // set is at eof. The set therefore serves as an empty template for inserting one new
        // detail row.
        f.setMaximum(0);
        f.add("select * from %s", "VipCardD");
        f.open();
        DataSet ds = f.dataSet();
        if (ds.eof()) {
            ds.append();
            ds.setValue("CorpNo_", getCorpNo());
            ds.setValue("CardNo_", code);
            ds.setValue("TBDate_", new FastDate());
            ds.setValue("TB_", TBType.VC.name());
            // BuildTBNo issues a new VC number for each detail row, so every point movement has
            // its own bill number.
            ds.setValue("TBNo_", BuildTBNo.CreateOfTB(this, TBType.VC));
            ds.setValue("Amount_", 0.0);
            ds.setValue("Final_", true);
            // The value comes from the new card's Values_, which searchRepairVipCard has just set
            // to 0.
            ds.setValue("Value_", value);
            ds.setValue("Remark_", Lang.as("客户积分结转会员卡积分"));
            ds.setValue("AppUser_", getUserCode());
            ds.setValue("AppDate_", new Datetime());
            ds.post();
        }
    }

    /**
     * 根据客户代码查询可用的会员卡，如果没有则创建一个新会员卡
     *
     * @throws WorkingException
     * */
    public boolean searchRepairVipCard() throws WorkingException {
        // Resolves a usable card for CusCode_ in three steps and writes the chosen code into
        // dataOut head VipCard_. The steps are: the customer's default card with status below 2,
        // else any card with status below 2, else a newly created card.
        DataRow headIn = dataIn().head();
        String cusCode = headIn.getString("CusCode_");

        // 1.根据客户代码得到对应的默认会员卡
        VipCardEntity defaultCard = EntityOne
                .open(this, VipCardEntity.class,
                        (SqlWhere where) -> where
                                .eq("CusCode_", cusCode)
                                .eq("Default_", 1)
                                .lt("Status_", 2))
                .get();
        // A default card that is not disabled (status 0 or 1) wins outright, and nothing is
        // created.
        if (defaultCard != null) {
            String vipCard = defaultCard.getCode_();
            dataOut()
                    .head()
                    .setValue("VipCard_", vipCard);
            return true;
        }

        // 2.不存在默认会员卡，根据客户代码得到其中一个可用的会员卡
        EntityMany<VipCardEntity> cards = EntityMany
                .open(this, VipCardEntity.class,
                        (SqlWhere where) ->
                                where.eq("CusCode_", cusCode)
                                        .lt("Status_", 2));
        // Without a default, the first active card in the result is used. Which one is first
        // depends on the order EntityMany returns.
        if (cards.isPresent()) {
            String vipCard = cards.get(0).getCode_();
            dataOut()
                    .head()
                    .setValue("VipCard_", vipCard);
            return true;
        }

        // 3.如果都不存在，直接建一个新的会员卡
        CusInfoEntity cusInfo = EntityOne
                .open(this, CusInfoEntity.class, cusCode)
                .isEmptyThrow(() -> new WorkingException(
                        String.format(Lang.as("客户代码 %s 不存在！"), cusCode)))
                .get();

        // The customer code doubles as the new card code unless a card with that code already
        // exists. For example, if customer C001's only card C001 has status 2, steps 1 and 2 miss,
        // card C001 still exists, and VipCardCode.build() supplies a new code instead.
        String cardCode = EntityOne.open(this, VipCardEntity.class, cusCode).isPresent() ? VipCardCode.build() : cusCode;
        // The new entity comes from the same EntityMany that came back empty in step 2, so posting
        // it inserts a row.
        VipCardEntity entity = cards.newEntity();
        entity.setCode_(cardCode);
        entity.setCusCode_(cusCode);
        entity.setPhone_(cusInfo.getTel1_());
        entity.setName_(cusInfo.getShortName_());
        // The created card is active and marked default, so the next call finds it in step 1.
        entity.setStatus_(1);
        entity.setDefault_(true);
        entity.setLevel_(0);
        entity.setDisAcountType_(0);
        entity.setDiscount_(0D);
        // These defaults match the ones getDefaultVipCard uses for its generated card: exchange
        // 100 and integral rate 1.
        entity.setExchange_(100);
        // 积分比例
        entity.setIntegralRate_(1);
        entity.setRemark_("");
        entity.setValues_(0);
        entity.setUseValues_(0);
        entity.setCorpNo_(getCorpNo());
        // The card row is posted before its detail row, so the detail refers to a card that
        // exists.
        cards.post(entity);

        // 客户卡添加会员卡
        cusToVipCard(cardCode, entity.getValues_());

        // VipCard_ is written on every successful path, so callers always read the card code from
        // the same head field.
        dataOut()
                .head()
                .setValue("VipCard_", cardCode);
        return true;
    }

    /**
     * 调整会员积分
     *
     * @throws WorkingException
     */
    public boolean Append1() throws WorkingException {
        // The detail row and the card update share this transaction. Nothing is committed unless
        // both steps finish without an exception and the result is true.
        try (Transaction tx = new Transaction(this)) {
            DataRow headIn = dataIn().head();
            // Code_ is the card number whose points change. The signed Value_ adds points when
            // positive and deducts them when negative.
            String code = headIn.getString("Code_");

            // 调整会员积分
            BuildQuery f = new BuildQuery(this);
            f.byField("CorpNo_", getCorpNo());
            f.setMaximum(0);
            f.add("select * ");
            f.add("from %s", "VipCardD");
            f.open();
            DataSet ds = f.dataSet();
            // Same empty-template pattern as cusToVipCard: the zero-row query yields an empty set,
            // and one detail row is appended to it.
            if (ds.eof()) {
                ds.append();
                ds.setValue("CorpNo_", getCorpNo());
                ds.setValue("CardNo_", code);
                ds.setValue("CusCode_", headIn.getString("CusCode_"));
                ds.setValue("TBDate_", new FastDate());
                // The caller supplies the TB_ type here, while the bill number is always generated
                // as VC.
                ds.setValue("TB_", headIn.getString("TB_"));
                ds.setValue("TBNo_", BuildTBNo.CreateOfTB(this, TBType.VC));
                ds.setValue("Amount_", 0.0);
                ds.setValue("Final_", true);
                ds.setValue("Value_", headIn.getInt("Value_"));
                ds.setValue("Remark_", headIn.getString("Remark_"));
                // An empty Remark_ is replaced with the localized default point-adjustment text.
                if ("".equals(ds.getString("Remark_"))) {
                    ds.setValue("Remark_", Lang.as("积分调整"));
                }
                ds.setValue("AppUser_", getUserCode());
                ds.setValue("AppDate_", new Datetime());
                ds.post();
            }
            // Moves the card's Values_ by the same Value_ recorded in the detail row, which keeps
            // the detail history and the card total in step.
            boolean result = updateVipCard(code, headIn.getInt("Value_"));
            if (result)
                tx.commit();
            return result;
        }
    }

    /**
     * Adds value to the card's Values_ and sets Status_ to 1 in one update. Any card touched here
     * is therefore left active, whatever its previous status. It throws WorkingException when the
     * card number is not found and otherwise always returns true, so callers' commit checks pass
     * whenever no exception is raised.
     */
    private boolean updateVipCard(String cardNo, Integer value) throws WorkingException {
        EntityOne.open(this, VipCardEntity.class, cardNo)
                .isEmptyThrow(() -> new WorkingException(String.format(Lang.as("%s 会员卡号未找到！"), cardNo)))
                .update(item -> {
                    item.setValues_(item.getValues_() + value);
                    item.setStatus_(1);
                });
        return true;
    }

    /**
     * 充值
     *
     * @throws DataException
     */
    public boolean Append2() throws DataException {
        // A top-up runs in one transaction. It takes either the finance-document path or the
        // point-detail path, then records the chosen path on the card.
        try (Transaction tx = new Transaction(this)) {
            DataRow headIn = dataIn().head();
            String cardNo = headIn.getString("Code_");
            // When AmountToARRB_ is true, the money becomes finance documents, and no VipCardD row
            // or point change is written.
            boolean amountToARRB = headIn.getBoolean("AmountToARRB_");
            BuildQuery f = new BuildQuery(this);
            f.byField("CorpNo_", getCorpNo());
            f.setMaximum(0);
            f.add("select * ");
            f.add("from %s", "VipCardD");
            f.open();
            DataSet ds = f.dataSet();
            boolean result;
            // On this path Value_ is ignored, so the card's points do not change.
            if (amountToARRB) {
                result = createARRB(headIn);
            } else {
                ds.append();
                ds.setValue("CorpNo_", getCorpNo());
                ds.setValue("CardNo_", cardNo);
                ds.setValue("CusCode_", headIn.getString("CusCode_"));
                ds.setValue("TBDate_", new FastDate());
                ds.setValue("TB_", headIn.getString("TB_"));
                ds.setValue("TBNo_", BuildTBNo.CreateOfTB(this, TBType.VC));
                // The recorded amount includes the free part. For example, Amount_ 100 plus
                // FreeAmount_ 20 stores 120.
                ds.setValue("Amount_", headIn.getDouble("Amount_") + headIn.getDouble("FreeAmount_"));
                ds.setValue("Final_", true);
                ds.setValue("Value_", headIn.getInt("Value_"));
                ds.setValue("Remark_", headIn.getString("Remark_"));
                if ("".equals(ds.getString("Remark_"))) {
                    ds.setValue("Remark_", Lang.as("会员卡充值"));
                }
                ds.setValue("AppUser_", getUserCode());
                ds.setValue("AppDate_", new Datetime());
                ds.post();

                // Points from the top-up are added to the card and the card is set active.
                result = updateVipCard(cardNo, headIn.getInt("Value_"));
            }
            // The AmountToARRB_ flag is stored on the card on both paths. A missing card throws
            // here, before the commit.
            EntityOne.open(this, VipCardEntity.class, cardNo)
                    .isEmptyThrow(() -> new WorkingException(String.format(Lang.as("会员卡号 %s 不存在"), cardNo)))
                    .update(item -> {
                        item.setAmountToARRB_(amountToARRB);
                    });

            // Both branches return true or throw, so the commit runs whenever the method reaches
            // this line.
            if (result)
                tx.commit();
            return result;
        }
    }

    /**
     * Turns a top-up into finance documents. An AR document is created for Amount_, and an RB
     * document for FreeAmount_ only when that is above zero. Each document's TBNo_ is appended as
     * an output row. An empty BankName_ is replaced by the name from the default-bank service, and
     * getHeadOutElseThrow throws if that call yields no head. For example, Amount_ 100 with
     * FreeAmount_ 20 gives an AR of 100 flagged with HasFreeAmount true, plus an RB of 20. The
     * method always returns true; failures surface as exceptions.
     */
    private boolean createARRB(DataRow headIn) throws DataException {
        String cusCode = headIn.getString("CusCode_");
        String cardNo = headIn.getString("Code_");
        double amount = headIn.getDouble("Amount_");
        double freeAmount = headIn.getDouble("FreeAmount_");
        String bankName = headIn.getString("BankName_");

        BatchCache<CusInfoEntity> cusList = EntityQuery.findBatch(this, CusInfoEntity.class);

        if ("".equals(bankName)) {
            bankName = PdmServices.TAppBankInfo.getDefBank.callLocal(this, new DataSet())
                    .getHeadOutElseThrow().getString("Name_");
        }
        createAR(cusCode, cardNo, amount, cusList, bankName, freeAmount > 0);

        if (freeAmount > 0) {
            createRB(cusCode, cardNo, freeAmount);
        }
        return true;
    }

    /**
     * Builds a one-line RB document for the free amount against the customer code, posted to the
     * account from AccBaseFactory. It is saved as not yet effective, then switched to effective by
     * a second call. Each call throws if it does not succeed, and the new TBNo_ is appended as an
     * output row.
     */
    private void createRB(String cusCode, String cardNo, double freeAmount) throws DataException {
        DataSet dataRB = new DataSet();
        DataRow headRB = dataRB.head();
        headRB.setValue("TB_", TBType.RB.name());
        headRB.setValue("DueDate_", new FastDate());
        headRB.setValue("TBDate_", new FastDate());
        headRB.setValue("DeptCode_", cusCode);
        headRB.setValue("CardNo_", cardNo);
        headRB.setValue("SalesCode_", getUserCode());
        headRB.setValue("ExRate_", 1);
        headRB.setValue("Status_", TBStatusEnum.未生效);
        headRB.setValue("Currency_", "CNY");
        headRB.setValue("Final_", false);
        headRB.setValue("IsBE_", true);
        headRB.setValue("AccCode_", AccBaseFactory.get(this).ACC_5100_1030());
        headRB.setValue("AccName_", Lang.as("营业收入-主营业外收入"));
        headRB.setValue("OriAmount_", freeAmount);

        headRB.setValue("Remark_", Lang.as("会员充值转预收款"));
        dataRB.append();
        dataRB.setValue("It_", 1);
        dataRB.setValue("OriAmount_", freeAmount);
        dataRB.setValue("Subject_", Lang.as("会员充值转预收款"));
        dataRB.setValue("Remark_", Lang.as("会员充值赠送金额生成应收增加单"));
        dataRB.setValue("Final_", false);
        String tbNo = FinanceServices.TAppTranFY.append.callLocal(this, dataRB)
                .getHeadOutElseThrow()
                .getString("TBNo_");
        FinanceServices.TAppTranFY.update_status.callLocal(this, DataRow.of("TBNo_", tbNo, "Status_", TBStatusEnum.已生效))
                .isOkElseThrow();
        dataOut().append().setValue("TBNo_", tbNo);
    }

    /**
     * Builds a one-line AR document for the paid amount, named with the customer's short name from
     * the batch cache and paid into the given bank, with the offset flags set. It is saved, then
     * set effective with HasFreeAmount passed along. Each call throws if it does not succeed, and
     * the new TBNo_ is appended as an output row.
     */
    private void createAR(String cusCode, String cardNo, double amount, BatchCache<CusInfoEntity> cusList,
                          String bankName, boolean hasFree) throws DataException {
        DataSet dataAR = new DataSet();
        DataRow headAR = dataAR.head();
        headAR.setValue("ObjCode_", cusCode);
        headAR.setValue("ObjName_", cusList.getOrDefault(CusInfoEntity::getShortName_, cusCode));
        headAR.setValue("CardNo_", cardNo);
        headAR.setValue("BankName_", bankName);
        headAR.setValue("TBDate_", new FastDate());
        headAR.setValue("DueDate_", new FastDate());
        headAR.setValue("OriAmount_", amount);
        headAR.setValue("Amount_", amount);
        headAR.setValue("Currency_", "CNY");
        headAR.setValue("ExRate_", 1);
        headAR.setValue("SalesCode_", getUserCode());
        headAR.setValue("Subject_", Lang.as("会员充值转预收款"));
        headAR.setValue("Offset_", true);
        headAR.setValue("OffsetStatus_", true);
        headAR.setValue("Final_", false);
        headAR.setValue("IsBE_", true);

        dataAR.append();
        dataAR.setValue("It_", 1);
        dataAR.setValue("Amount_", amount);
        dataAR.setValue("Subject_", Lang.as("会员充值转预收款"));

        String tbNo = FinanceServices.TAppTranAR.save.callLocal(this, dataAR)
                .getHeadOutElseThrow()
                .getString("TBNo_");
        FinanceServices.TAppTranAR.update_status.callLocal(this, DataRow.of("TBNo_", tbNo, "Status_", TBStatusEnum.已生效, "HasFreeAmount", hasFree))
                .isOkElseThrow();
        dataOut().append().setValue("TBNo_", tbNo);
    }

    /**
     * 按档口添加
     *
     * @throws DataValidateException
     * @throws WorkingException
     */
    public boolean Append3() throws DataValidateException, WorkingException {
        // Adds a card under a new stall and carries over an old card's points. The insert, the
        // point transfer and the disabling of the old card commit together or not at all.
        try (Transaction tx = new Transaction(this)) { // 启动事务
            DataRow headIn = dataIn().head();
            String phone = headIn.getString("Phone_");
            // Phone and name must be non-empty. stopRun throws DataValidateException before
            // anything is written.
            DataValidateException.stopRun(Lang.as("会员电话号码不允许为空"),
                    "".equals(phone));
            String name = headIn.getString("Name_");
            DataValidateException.stopRun(Lang.as("会员姓名不允许为空"),
                    "".equals(name));

            // 新增
            String code = VipCardCode.build();
            EntityOne.open(this, VipCardEntity.class, code)
                    .isPresentThrow(() -> new WorkingException(String.format(Lang.as("会员卡号 %s 已存在！"), code)))
                    .orElseInsert(item -> {
                        item.setCode_(code);
                        item.setOldCode_(headIn.getString("OldCode_"));
                        item.setName_(headIn.getString("Name_"));
                        item.setRemark_(headIn.getString("Remark_"));
                        item.setStatus_(headIn.getInt("Status_"));
                        item.setLevel_(headIn.getInt("Level_"));
                        item.setDiscount_(headIn.getDouble("Discount_"));
                        item.setExchange_(headIn.getInt("Exchange_"));
                        // 积分比例
                        item.setIntegralRate_(headIn.getInt("IntegralRate_"));
                        item.setCusCode_(headIn.getString("CusCode_"));
                        item.setDefault_(headIn.getBoolean("Default_"));
                        item.setDisAcountType_(headIn.getInt("DisAcountType_"));
                        // The phone and landline are trimmed before storing, so surrounding spaces
                        // never enter the card.
                        item.setPhone_(headIn.getString("Phone_").trim());
                        //添加座机
                        item.setTel1_(headIn.getString("Tel1_").trim());
                        item.setPYCode_(PyIme.GetShortCode(headIn.getString("Name_")));
                        // The new card starts with the net points from the input. For example,
                        // Values_ 300 and UseValues_ 100 give 200, and UseValues_ is then reset to
                        // 0.
                        item.setValues_(headIn.getInt("Values_") - headIn.getInt("UseValues_"));
                        // 积分不为0时设置为有效
                        if (item.getValues_() != 0)
                            item.setStatus_(1);
                        item.setUseValues_(0);
                        item.setCorpNo_(getCorpNo());

                        // 组合地址
                        String address = "";
                        // Each of Area1_ to Area4_ is stored and appended to the address only when
                        // it is non-empty and not one of the two localized placeholder texts.
                        // Area5_ is always appended and stored. For example, parts A, a
                        // placeholder, C, empty and E give the address ACE.
                        String area1 = headIn.getString("Area1_").trim();
                        if (!"".equals(area1) && !Lang.as("请选择").equals(area1) && !Lang.as("(无)").equals(area1)) {
                            item.setArea1_(area1);
                            address += area1;
                        }
                        String area2 = headIn.getString("Area2_").trim();
                        if (!"".equals(area2) && !Lang.as("请选择").equals(area2) && !Lang.as("(无)").equals(area2)) {
                            address += area2;
                            item.setArea2_(area2);
                        }
                        String area3 = headIn.getString("Area3_").trim();
                        if (!"".equals(area3) && !Lang.as("请选择").equals(area3) && !Lang.as("(无)").equals(area3)) {
                            address += area3;
                            item.setArea3_(area3);
                        }
                        String area4 = headIn.getString("Area4_").trim();
                        if (!"".equals(area4) && !Lang.as("请选择").equals(area4) && !Lang.as("(无)").equals(area4)) {
                            address += area4;
                            item.setArea4_(area4);
                        }
                        String area5 = headIn.getString("Area5_").trim();
                        address += area5;
                        item.setArea5_(area5);
                        item.setAddress_(address);
                    });

            // 将之前档口的会员积分结转到新档口下，然后将原会员卡设置为无效，原会员卡积分调整为0
            disOldVipCard(headIn.getString("OldCode_"), code);

            // Returns the generated card code so the caller can show or reuse the new card.
            dataOut()
                    .head()
                    .setValue("Code_", code);

            // Reached only when every step above succeeded, including the old-card transfer.
            tx.commit();
        }
        return true;
    }

    /**
     * 将旧会员卡积分结转到新档口会员卡，同时将原来会员卡作废
     *
     * @throws WorkingException
     */
    private void disOldVipCard(String oldCode, String code) throws WorkingException {
        // OldCode_ must name an existing card. A blank or unknown code throws, which also stops
        // Append3 before its commit.
        EntityOne.open(this, VipCardEntity.class, oldCode)
                .isEmptyThrow(() -> new WorkingException(String.format(Lang.as("%s 旧会员卡号有误，请检查！"), oldCode)))
                .update(item -> {
                    // The old card's net points move as a pair of detail rows. For example,
                    // Values_ 300 and UseValues_ 100 give v1 = 200, so the old card gets -200 and
                    // the new card +200. Nothing is written when the net is 0.
                    int v1 = (item.getValues_() - item.getUseValues_());
                    if (v1 != 0) {
                        //旧账号扣积分
                        appendVipCardD(oldCode, -(item.getValues_() - item.getUseValues_()));
                        //新档口增加会员积分
                        appendVipCardD(code, (item.getValues_() - item.getUseValues_()));
                    }
                    //旧账号积分清零，状态设置为无效
                    item.setStatus_(2);
                    // The old card is then disabled (status 2) with both counters zeroed, so later
                    // searches that exclude status 2 no longer return it.
                    item.setValues_(0);
                    item.setUseValues_(0);
                });
    }

    /**
     * 添加会员积分明细
     *
     * @param code
     * @param values
     */
    private void appendVipCardD(String code, int values) {
        // Writes one VC point-detail row with the carry-over remark, for either side of a card
        // change. It uses the same empty-template pattern as cusToVipCard.
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", getCorpNo());
        f.setMaximum(0);
        f.add("select * ");
        f.add("from %s", "VipCardD");
        f.open();
        DataSet ds = f.dataSet();
        if (ds.eof()) {
            ds.append();
            ds.setValue("CorpNo_", getCorpNo());
            ds.setValue("CardNo_", code);
            ds.setValue("TBDate_", new FastDate());
            ds.setValue("TB_", "VC");
            ds.setValue("TBNo_", BuildTBNo.CreateOfTB(this, TBType.VC));
            ds.setValue("Amount_", 0.0);
            ds.setValue("Final_", true);
            // The value is signed: disOldVipCard passes a negative amount for the old card and a
            // positive one for the new card.
            ds.setValue("Value_", values);
            ds.setValue("Remark_", Lang.as("会员卡更换积分结转"));
            ds.setValue("AppUser_", getUserCode());
            ds.setValue("AppDate_", new Datetime());
            ds.post();
        }
    }

    /**
     * 下载会员信息
     *
     * @throws DataValidateException
     */
    public boolean Download() throws DataValidateException {
        // Returns one card's full row in the output head, with the customer short name and the
        // display names of its creating and updating users added.
        DataRow headIn = dataIn().head();
        String cardNo = headIn.getString("Code_");
        // An empty Code_ is rejected before any query runs.
        DataValidateException.stopRun(Lang.as("调用错误，会员卡号号不允许为空！"),
                "".equals(cardNo));

        BuildQuery f = new BuildQuery(this);
        f.byField("vi.CorpNo_", getCorpNo());
        f.byField("vi.Code_", cardNo);
        // Selects every column, so all card fields are copied into the output head.
        f.add("select vi.* from %s vi", "vipcard");
        MysqlQuery cdsTmp = f.open();

        // An unknown card stops the call with a DataValidateException carrying the card number.
        DataValidateException.stopRun(String.format(Lang.as("会员卡 %s 不存在或已被删除！"), cardNo),
                cdsTmp.eof());
        DataRow dataRow = cdsTmp.current();
        DataRow record = dataOut().head();
        // Copies the whole card row first, then overlays the derived fields below.
        record.copyValues(dataRow);
        // 根据客户代码得到客户简称
        BatchCache<CusInfoEntity> cusList = EntityQuery.findBatch(this, CusInfoEntity.class);
        // The customer short name comes from the batch cache by CusCode_.
        record.setValue("CusName_",
                cusList.getOrDefault(CusInfoEntity::getShortName_, cdsTmp.getString("CusCode_")));

        String appUser = cdsTmp.getString("AppUser_");
        String updateUser = cdsTmp.getString("UpdateUser_");
        // 将指定许的工号打印为姓名
        record.setValue("AppName", userList.getName(appUser));
        // Both user codes are resolved through the injected user cache.
        record.setValue("UpdateName", userList.getName(updateUser));

        return true;
    }

    /**
     * Returns the VipCardD rows of one card, optionally between TBDate_From and TBDate_To, with
     * each row's AppName and CusName_ filled in and the result sorted by TBDate_. A blank card
     * number, or a card with no detail rows in the range, throws WorkingException.
     */
    public boolean Download_VipCardD() throws WorkingException {
        DataRow dataIn = dataIn().head();
        String cardNo = dataIn.getString("Code_");
        if (cardNo == null || "".equals(cardNo))
            throw new WorkingException(Lang.as("会员卡号不允许为空！"));

        BuildQuery f = new BuildQuery(this);
        if (dataIn.exists("TBDate_From"))
            f.byBetween("TBDate_",
                    dataIn.getString("TBDate_From"),
                    dataIn.getString("TBDate_To"));
        f.byField("CorpNo_", getCorpNo());
        f.byField("CardNo_", cardNo);
        f.add("select * from %s ", "VipCardD");
        MysqlQuery cdsTmp = f.open();
        if (cdsTmp.eof())
            throw new WorkingException(String.format(Lang.as("此 %s 会员卡不存在交易明细！"), cardNo));

        DataSet dataOut = dataOut().appendDataSet(cdsTmp);
        BatchCache<CusInfoEntity> cusList = EntityQuery.findBatch(this, CusInfoEntity.class);
        while (dataOut.fetch()) {
            String appUser = dataOut().getString("AppUser_");
            // 将指定许的工号打印为姓名
            dataOut.setValue("AppName", userList.getName(appUser));
            // 将客户代码变成客户名称
            dataOut.setValue("CusName_", cusList.getOrDefault(CusInfoEntity::getShortName_, dataOut.getString("CusCode_")));
        }
        dataOut.setSort("TBDate_");
        return true;
    }

    /**
     * 添加会员资料
     *
     * @throws DataValidateException
     * @throws WorkingException
     */
    public boolean Append() throws DataValidateException, WorkingException {
        // Creates a member card from the head fields, keeping one active card per phone number.
        // Only the generated Code_ is returned in the output head.
        DataRow headIn = dataIn().head();
        String phone = headIn.getString("Phone_");
        DataValidateException.stopRun(Lang.as("会员电话号码不允许为空"),
                "".equals(phone));
        String name = headIn.getString("Name_");
        DataValidateException.stopRun(Lang.as("会员姓名不允许为空"),
                "".equals(name));

        // The code is generated before the duplicate check. It is used only if the insert below
        // runs.
        String code = VipCardCode.build();
        // Only cards with status below 2 count as duplicates, so the phone of a disabled card can
        // be reused.
        EntityOne<VipCardEntity> vipCardOne = EntityOne.open(this, VipCardEntity.class,
                (SqlWhere where) -> where.eq("Phone_", phone).lt("Status_", 2));
        // A duplicate phone is reported as a false result with a message, not as an exception.
        // getDefaultVipCard relies on this false return.
        if (vipCardOne.isPresent()) {
            dataOut().setMessage(String.format(Lang.as("会员电话号码【%s】已存在，不允许重复建立资料"), phone));
            return false;
        }

        // The insert goes through the same EntityOne that found no match.
        vipCardOne.orElseInsert(item -> {
            item.setCode_(code);
            item.setPhone_(headIn.getString("Phone_").trim());
            item.setName_(headIn.getString("Name_"));
            item.setSex_(headIn.getEnum("Sex_", GenderEnum.class));
            item.setRemark_(headIn.getString("Remark_"));
            item.setStatus_(headIn.getInt("Status_"));
            item.setLevel_(headIn.getInt("Level_"));
            item.setDiscount_(headIn.getDouble("Discount_"));
            item.setExchange_(headIn.getInt("Exchange_"));
            // 积分比例
            item.setIntegralRate_(headIn.getInt("IntegralRate_"));
            item.setCusCode_(headIn.getString("CusCode_"));
            item.setDefault_(headIn.getBoolean("Default_"));
            item.setTel1_(headIn.getString("Tel1_").trim());
            item.setDisAcountType_(headIn.getInt("DisAcountType_"));
            // The pinyin short code is derived from the name so that searches can match it.
            item.setPYCode_(PyIme.GetShortCode(name));
            // Points are stored exactly as sent, unlike Append3, which nets them.
            item.setValues_(headIn.getInt("Values_"));
            item.setUseValues_(headIn.getInt("UseValues_"));
            item.setCorpNo_(getCorpNo());

            String address = "";
            String area1 = headIn.getString("Area1_").trim();
            if (!"".equals(area1) && !Lang.as("请选择").equals(area1) && !Lang.as("(无)").equals(area1)) {
                item.setArea1_(area1);
                address += area1;
            }
            String area2 = headIn.getString("Area2_").trim();
            if (!"".equals(area2) && !Lang.as("请选择").equals(area2) && !Lang.as("(无)").equals(area2)) {
                address += area2;
                item.setArea2_(area2);
            }
            String area3 = headIn.getString("Area3_").trim();
            if (!"".equals(area3) && !Lang.as("请选择").equals(area3) && !Lang.as("(无)").equals(area3)) {
                address += area3;
                item.setArea3_(area3);
            }
            String area4 = headIn.getString("Area4_").trim();
            if (!"".equals(area4) && !Lang.as("请选择").equals(area4) && !Lang.as("(无)").equals(area4)) {
                address += area4;
                item.setArea4_(area4);
            }
            String area5 = headIn.getString("Area5_").trim();
            address += area5;
            item.setArea5_(area5);
            item.setAddress_(address);

            // 根据地址获得经纬度
            if (!Utils.isEmpty(address)) {
                ServiceSign svr = PApiServices.SvrGeocode.execute.callRemote(new PApiToken(this), DataRow.of("address_", address));
                if (!svr.isFail() && !svr.dataOut().eof()) {
                    String position = svr.dataOut().getString("location_");
                    if (!Utils.isEmpty(position)) {
                        // location_ is split at the comma, with the first part stored as longitude
                        // and the second as latitude. For example, "x,y" gives longitude x and
                        // latitude y.
                        String[] positionArr = position.split(",");
                        item.setLongitude_(positionArr[0]);
                        item.setLatitude_(positionArr[1]);
                    }
                }
            }

            // 增加生日
            if (headIn.exists("BirthDay_"))
                item.setBirthDay_(headIn.getDatetime("BirthDay_"));
            // 增加微信唯一标识
            if (headIn.hasValue("WxCode_"))
                item.setWxCode_(headIn.getString("WxCode_"));
        });

        // The generated code is the only output, and getDefaultVipCard reads it back from here.
        dataOut().head()
                .setValue("Code_", code);
        return true;
    }

    /**
     * Updates one card partially: only head fields with a value are written, apart from the area
     * block. It stamps the update user and time and returns the full saved row in the output head.
     */
    public boolean Modify() {
        DataRow headIn = dataIn().head();
        String code = headIn.getString("Code_");
        // An empty card number fails with a message before any query runs.
        if ("".equals(code))
            return fail(Lang.as("会员卡号不允许为空！"));

        MysqlQuery cdsTmp = new MysqlQuery(this);
        // The card number goes through safeString before it is placed into the SQL text.
        cdsTmp.add("select * from %s where CorpNo_=N'%s' and Code_=N'%s'", "vipcard",
                getCorpNo(), Utils.safeString(code));
        cdsTmp.open();
        // An unknown card fails with a message, and nothing is edited.
        if (cdsTmp.eof())
            return fail(String.format(Lang.as("会员卡 %s 不存在或已被删除！"), code));
        cdsTmp.edit();
        // Each field is overwritten only when the head carries a value for it. Absent fields keep
        // their stored values.
        if (headIn.hasValue("Code_"))
            cdsTmp.setValue("Code_", headIn.getString("Code_"));
        if (headIn.hasValue("Phone_"))
            cdsTmp.setValue("Phone_", headIn.getString("Phone_").trim());
        if (headIn.hasValue("Name_")) {
            cdsTmp.setValue("Name_", headIn.getString("Name_"));
            // Changing the name also refreshes the pinyin short code, so name searches stay in
            // step.
            cdsTmp.setValue("PYCode_", PyIme.GetShortCode(headIn.getString("Name_")));
        }
        if (headIn.hasValue("Remark_"))
            cdsTmp.setValue("Remark_", headIn.getString("Remark_"));
        if (headIn.hasValue("Status_"))
            cdsTmp.setValue("Status_", headIn.getString("Status_"));
        if (headIn.hasValue("Level_"))
            cdsTmp.setValue("Level_", headIn.getString("Level_"));
        if (headIn.hasValue("DisAcountType_"))
            cdsTmp.setValue("DisAcountType_", headIn.getInt("DisAcountType_"));
        if (headIn.hasValue("Discount_"))
            cdsTmp.setValue("Discount_", headIn.getString("Discount_"));
        if (headIn.hasValue("Exchange_"))
            cdsTmp.setValue("Exchange_", headIn.getString("Exchange_"));
        if (headIn.hasValue("IntegralRate_"))
            cdsTmp.setValue("IntegralRate_", headIn.getString("IntegralRate_"));
        if (headIn.hasValue("Default_"))
            cdsTmp.setValue("Default_", headIn.getBoolean("Default_"));
        if (headIn.hasValue("Tel1_"))
            cdsTmp.setValue("Tel1_", headIn.getString("Tel1_").trim());
        if (headIn.hasValue("WxCode_"))
            cdsTmp.setValue("WxCode_", headIn.getString("WxCode_"));
        if (headIn.hasValue("Sex_"))
            cdsTmp.setValue("Sex_", headIn.getInt("Sex_"));

        // The address is rebuilt when any of the five area keys is present. Areas that are empty
        // or placeholders are stored as null rather than kept, and the coordinates are refreshed
        // from the new address.
        if (headIn.exists("Area1_") || headIn.exists("Area2_") || headIn.exists("Area3_")
                || headIn.exists("Area4_") || headIn.exists("Area5_")) {
            String address = "";
            String area1 = headIn.getString("Area1_").trim();
            if (!"".equals(area1) && !Lang.as("请选择").equals(area1) && !Lang.as("(无)").equals(area1)) {
                cdsTmp.setValue("Area1_", area1);
                address += area1;
            } else
                cdsTmp.setValue("Area1_", null);
            String area2 = headIn.getString("Area2_").trim();
            if (!"".equals(area2) && !Lang.as("请选择").equals(area2) && !Lang.as("(无)").equals(area2)) {
                address += area2;
                cdsTmp.setValue("Area2_", area2);
            } else
                cdsTmp.setValue("Area2_", null);
            String area3 = headIn.getString("Area3_").trim();
            if (!"".equals(area3) && !Lang.as("请选择").equals(area3) && !Lang.as("(无)").equals(area3)) {
                address += area3;
                cdsTmp.setValue("Area3_", area3);
            } else
                cdsTmp.setValue("Area3_", null);
            String area4 = headIn.getString("Area4_").trim();
            if (!"".equals(area4) && !Lang.as("请选择").equals(area4) && !Lang.as("(无)").equals(area4)) {
                address += area4;
                cdsTmp.setValue("Area4_", area4);
            } else
                cdsTmp.setValue("Area4_", null);
            String area5 = headIn.getString("Area5_").trim();
            address += area5;
            cdsTmp.setValue("Area5_", area5);
            cdsTmp.setValue("Address_", address);
            // 根据地址获得经纬度
            if (!Utils.isEmpty(address)) {
                ServiceSign svr = PApiServices.SvrGeocode.execute.callRemote(new PApiToken(this), DataRow.of("address_", address));
                if (!svr.isFail() && !svr.dataOut().eof()) {
                    String position = svr.dataOut().getString("location_");
                    if (!Utils.isEmpty(position)) {
                        String[] positionArr = position.split(",");
                        cdsTmp.setValue("Longitude_", positionArr[0]);
                        cdsTmp.setValue("Latitude_", positionArr[1]);
                    }
                }
            }
        }

        // 增加生日
        if (headIn.hasValue("BirthDay_"))
            cdsTmp.setValue("BirthDay_", headIn.getString("BirthDay_"));

        // Update user and date are always stamped, even when no other field changed.
        cdsTmp.setValue("UpdateUser_", getUserCode());
        cdsTmp.setValue("UpdateDate_", new Datetime());
        cdsTmp.post();

        // Returns the saved row, so the caller sees the stored values after the edit.
        dataOut().head().copyValues(cdsTmp.current());

        return true;
    }

    /**
     * 单笔明细 DownLoad
     *
     * @throws WorkingException
     */
    public boolean DownloadSingle() throws WorkingException {
        // Returns one card's full row by CardNo_ in the output head. A blank number or a missing
        // card throws WorkingException.
        DataRow headIn = dataIn().head();
        String cardNo = headIn.getString("CardNo_");
        if ("".equals(cardNo))
            throw new WorkingException(Lang.as("卡号不允许为空，请确认！"));

        MysqlQuery cdsTmp = new MysqlQuery(this);
        // CardNo_ goes through safeString before it is placed into the SQL text.
        cdsTmp.add("select * from %s where CorpNo_='%s' and Code_='%s' ", "vipcard",
                getCorpNo(), Utils.safeString(cardNo));
        cdsTmp.open();
        if (cdsTmp.eof())
            throw new WorkingException(Lang.as("该客户的会员卡资料不存在，请确认！"));

        dataOut().head().copyValues(cdsTmp.current());
        return true;
    }

    /**
     * Zeroes the points of every card with status 0 or 1 that has a nonzero net balance. For each
     * card it first records the negative of that balance as a detail row, so the history still
     * sums to zero.
     */
    public boolean clearIntegral() {
        //找到所有最新的会员卡具有积分的数据进来
        SqlText sqlText = SqlWhere.create(this, VipCardEntity.class).build();
        // The extra text narrows the entity filter to active cards whose Values_ minus UseValues_
        // is not 0, so cards already at zero are left untouched.
        sqlText.add("and Status_ in(0,1) and Values_-UseValues_<>0");
        // The matching cards are loaded as entities so that each can be updated in the loop.
        EntityMany<VipCardEntity> cdsTmp = EntityMany.open(this, VipCardEntity.class, sqlText);

        //将明细打开
        EntityMany<VipcarddEntity> cdsDetail = EntityMany.open(this, VipcarddEntity.class,
                (SqlWhere where) -> where.eq("UID_", 0));

        // For example, a card with Values_ 80 and UseValues_ 30 gets a detail row of -50, then
        // both counters are set to 0.
        for (VipCardEntity item : cdsTmp) {
            //新增明细
            this.appendToDetail(cdsDetail, item.getCode_(),
                    item.getCusCode_(),
                    -(item.getValues_() - item.getUseValues_()));
            //设置会员卡积分为零
            item.setUseValues_(0);
            // Each card is posted on its own right after its detail row. No transaction spans the
            // loop.
            item.setValues_(0);
            item.post();
        }
        return true;
    }


    /**
     * 根据手机号码查询会员卡
     *
     * @throws DataValidateException
     */
    public boolean verifyCard() throws DataValidateException {
        // Lists the cards with the given phone that are not disabled and whose customer has
        // SalesMode_ = 1. Several rows can be returned.
        DataRow headIn = dataIn().head();
        MysqlQuery cdsVip = new MysqlQuery(this);
        String verifyPhone = headIn.getString("Phone_");
        DataValidateException.stopRun(Lang.as("调用错误，手机号码不允许为空！"), "".equals(verifyPhone));

        // The inner join drops cards whose customer is missing, and the conditions below drop
        // disabled cards.
        cdsVip.add("select * from %s v", "vipcard");
        cdsVip.add("inner join %s c on v.CorpNo_ = c.CorpNo_ and v.CusCode_ = c.Code_", "cusinfo");
        cdsVip.add("where v.CorpNo_ = '%s' and v.Phone_ = '%s'", this.getCorpNo(), Utils.safeString(verifyPhone));
        cdsVip.add("and v.Status_ <> 2 ");
        cdsVip.add("and c.SalesMode_ = 1");
        cdsVip.open();

        dataOut().appendDataSet(cdsVip);
        return true;
    }

    /**
     * 会员积分清零
     *
     * @param ds
     * @param cardNo
     * @param cusCode
     * @param value   积分明细
     */
    private void appendToDetail(EntityMany<VipcarddEntity> ds, String cardNo, String cusCode, double value) {
        // Posts one VC detail row with the yearly-clear remark for clearIntegral. The value passed
        // in is the negative net balance, and a new VC bill number is generated for each row.
        String remark = Lang.as("会员卡年度积分清零");
        VipcarddEntity entity = ds.newEntity();
        entity.setCorpNo_(getCorpNo());
        entity.setCardNo_(cardNo);
        entity.setCusCode_(cusCode);
        entity.setTBDate_(new FastDate());
        entity.setTB_("VC");
        entity.setTBNo_(BuildTBNo.CreateOfTB(this, TBType.VC));
        entity.setValue_(value);
        entity.setAmount_(0.0);
        entity.setFinal_(true);
        entity.setRemark_(remark);
        entity.post();
    }

    /**
     * 获取系统默认的会员卡
     *
     * @throws CusNotFindException
     * @throws DataValidateException
     * @throws WorkingException
     * @throws ServiceExecuteException
     */
    public boolean getDefaultVipCard() throws CusNotFindException, DataValidateException, WorkingException, ServiceExecuteException {
        // Finds or creates the corp's default card and returns CardNo_ and CusCode_ in the output
        // head. It tries the configured option, then an existing card with the default name, then
        // creates a card. The found or created choice is saved back to the options.
        String cardNo = Application.getBean(BEDefaultVipCard.class).getValue(this);
        // A configured card must exist and must not be disabled. Either failure stops the call
        // instead of falling through to the lookups below.
        if (!"".equals(cardNo.trim())) {
            MysqlQuery cdsVip = new MysqlQuery(this);
            cdsVip.add("select * from %s ", "vipcard");
            cdsVip.add("where CorpNo_ = '%s' and Code_ = '%s' ", getCorpNo(), cardNo);
            cdsVip.open();
            DataValidateException.stopRun(String.format(Lang.as("系统默认会员参数 %s 找不到会员信息，无法登记新的单据！"), cardNo), cdsVip.eof());
            DataValidateException.stopRun(String.format(Lang.as("系统默认会员参数 %s 已停用，无法登记新的单据！"), cardNo), cdsVip.getInt("Status_") == 2);
            dataOut().head()
                    .setValue("CardNo_", cardNo)
                    .setValue("CusCode_", cdsVip.getString("CusCode_"));
            return true;
        }
        // With no option set, a non-disabled card with the localized default name is reused if one
        // exists.
        String defVipName = Lang.as("默认零售会员");
        MysqlQuery cdsVip = new MysqlQuery(this);
        cdsVip.add("select * from %s ", "vipcard");
        cdsVip.add("where CorpNo_='%s' and Name_='%s' and Status_ <> 2", getCorpNo(), defVipName);
        cdsVip.open();

        // 获取系统默认客户代码参数
        BEDefaultCusCode beCus = Application.getBean(BEDefaultCusCode.class);
        BEDefaultVipCard beVip = Application.getBean(BEDefaultVipCard.class);

        // A found card is written back as both options, so later calls take the configured path. A
        // failed save throws WorkingException.
        if (!cdsVip.eof()) {
            cardNo = cdsVip.getString("Code_");
            DataSet svr1 = CspServer.target(ApiVineOptions.class).saveOption(this,
                    DataRow.of("CorpNo_", this.getCorpNo(), "Code_", beVip.getKey(), "Name_", beVip.getTitle(),
                            "Value_", cardNo));
            if (svr1.isFail())
                throw new WorkingException(svr1.message());
            DataSet svr2 = CspServer.target(ApiVineOptions.class).saveOption(this,
                    DataRow.of("CorpNo_", this.getCorpNo(), "Code_", beCus.getKey(), "Name_", beCus.getTitle(),
                            "Value_", cdsVip.getString("CusCode_")));
            if (svr2.isFail())
                throw new WorkingException(svr2.message());
            dataOut().head()
                    .setValue("CardNo_", cardNo)
                    .setValue("CusCode_", cdsVip.getString("CusCode_"));
            return true;
        }
        // The default customer option is used only when validateCusCode accepts it. Otherwise
        // getDefaultCusCode finds or creates a default retail customer.
        String cusCode = beCus.getValue(this);
        if (validateCusCode(cusCode))
            cusCode = this.getDefaultCusCode();
        DataRow headIn = dataIn().head();
        // Append reads its input from this same head, so the new card's fields are passed by
        // overwriting it here.
        headIn.setValue("Phone_", "13900000000");
        headIn.setValue("Name_", defVipName);
        headIn.setValue("Remark_", Lang.as("系统自动生成"));
        headIn.setValue("Status_", 1);
        headIn.setValue("Level_", 0);
        headIn.setValue("DisAcountType_", 0);
        headIn.setValue("Discount_", 1);
        headIn.setValue("Exchange_", 100);
        headIn.setValue("IntegralRate_", 1);
        headIn.setValue("CusCode_", cusCode);
        headIn.setValue("Default_", true);
        // Append returns false when an active card already holds the fixed phone, and that false
        // is passed through.
        if (!this.Append())
            return false;

        // Reads the code Append wrote into the output head, then adds the two result fields beside
        // it.
        cardNo = dataOut().head().getString("Code_");
        dataOut().head()
                .setValue("CardNo_", cardNo)
                .setValue("CusCode_", cusCode);
        // Both options are saved after the card is created. A failed save throws
        // DataValidateException with the service message.
        DataSet svr1 = CspServer.target(ApiVineOptions.class).saveOption(this,
                DataRow.of("CorpNo_", this.getCorpNo(), "Code_", beVip.getKey(), "Name_", beVip.getTitle(),
                        "Value_", cardNo));
        DataValidateException.stopRun(svr1.message(), svr1.isFail());

        DataSet svr2 = CspServer.target(ApiVineOptions.class).saveOption(this,
                DataRow.of("CorpNo_", this.getCorpNo(), "Code_", beCus.getKey(), "Name_", beCus.getTitle(),
                        "Value_", cusCode));
        DataValidateException.stopRun(svr2.message(), svr2.isFail());
        return true;
    }

    /**
     * Returns the code of an enabled customer with the default retail name. If none exists, it
     * creates one through TAppCusInfo1 with SalesMode_ 1 and returns the Code_ that service writes
     * to its output head. That service's boolean result is not checked.
     */
    private String getDefaultCusCode() throws CusNotFindException, DataValidateException, WorkingException, ServiceExecuteException {
        String defCusName = Lang.as("默认零售客户");
        MysqlQuery cdsCus = new MysqlQuery(this);
        cdsCus.add("select * from %s ", "cusinfo");
        cdsCus.add("where CorpNo_='%s' and Disable_=0", getCorpNo());
        cdsCus.add("and ShortName_='%s'", defCusName);
        cdsCus.open();
        if (!cdsCus.eof())
            return cdsCus.getString("Code_");
        TAppCusInfo1 app = Application.getBean(this, TAppCusInfo1.class);
        DataRow headIn = app.dataIn().head();
        headIn.setValue("SalesMode_", 1);
        headIn.setValue("OutUPLevel_", 2);
        headIn.setValue("ShortName_", defCusName);
        headIn.setValue("Name_", defCusName);
        headIn.setValue("Mobile_", "00000000000");
        headIn.setValue("Remark_", Lang.as("系统自动生成"));
        headIn.setValue("InitAmount_", 0.0);
        headIn.setValue("CusViewTop_", true);
        app.Append();
        return app.dataOut().head().getString("Code_");
    }

    /**
     * Returns true when the code cannot be used as the default customer: when it is empty, or when
     * no customer with SalesMode_ 1 has that code in this corp. getDefaultVipCard then substitutes
     * a default customer.
     */
    private boolean validateCusCode(String cusCode) {
        if ("".equals(cusCode))
            return true;
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", getCorpNo());
        f.byField("SalesMode_", 1);
        f.byField("Code_", cusCode);
        f.add("select * from %s ", "cusinfo");
        return f.open().eof();
    }

    /**
     * Makes the given card the corp default by saving its customer code and the card number as the
     * two options.
     */
    public boolean setDefaultVipCard() throws DataValidateException {
        DataRow headIn = dataIn().head();
        String cardNo = headIn.getString("CardNo_");
        DataValidateException.stopRun(Lang.as("调用错误，会员卡号不允许为空！"), "".equals(cardNo));
        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select CusCode_ from %s where CorpNo_='%s' and Code_='%s'", "vipcard", getCorpNo(),
                Utils.safeString(cardNo));
        cdsTmp.open();
        // A card number that matches no card stops the call before any option is written.
        DataValidateException.stopRun(Lang.as("会员卡号对应的客户代码不允许为空"), cdsTmp.eof());
        String cusCode = cdsTmp.getString("CusCode_");
        BEDefaultCusCode beCus = Application.getBean(BEDefaultCusCode.class);
        BEDefaultVipCard beVip = Application.getBean(BEDefaultVipCard.class);

        // The customer option is saved before the card option. If the second save fails, the first
        // stays saved.
        DataSet svr1 = CspServer.target(ApiVineOptions.class).saveOption(this,
                DataRow.of("CorpNo_", this.getCorpNo(), "Code_", beCus.getKey(), "Name_", beCus.getTitle(),
                        "Value_", cusCode));
        DataValidateException.stopRun(svr1.message(), svr1.isFail());

        DataSet svr2 = CspServer.target(ApiVineOptions.class).saveOption(this,
                DataRow.of("CorpNo_", this.getCorpNo(), "Code_", beVip.getKey(), "Name_", beVip.getTitle(),
                        "Value_", cardNo));
        DataValidateException.stopRun(svr2.message(), svr2.isFail());
        return true;
    }

    /**
     * 获取会员卡余额
     */
    public boolean getARAmount() throws DataValidateException {
        // Returns the card's current-month EndAmount_, negated, as ARAmount_.
        DataRow headIn = dataIn().head();
        String cardNo = headIn.getString("CardNo_");
        DataValidateException.stopRun(Lang.as("会员卡号不允许为空！"), "".equals(cardNo));
        MysqlQuery cdsTmp = new MysqlQuery(this);
        // Only the current year-month row is read, so earlier months never contribute.
        cdsTmp.add("select EndAmount_ from %s where CorpNo_='%s' and CardNo_='%s' and YM_=%s ", "vipamount", getCorpNo(),
                Utils.safeString(cardNo), new Datetime().getYearMonth());
        cdsTmp.open();
        double total = 0;
        if (!cdsTmp.eof()) {
            total = cdsTmp.getDouble("EndAmount_");
        }
        // For example, an EndAmount_ of 250 is returned as -250. A card with no row for the month
        // gets 0.
        dataOut().head().setValue("ARAmount_", -total);
        return true;
    }

    public boolean searchVipBrithday() throws WorkingException {
        // Lists active cards whose birthday month and day fall between BeginDate_ and EndDate_,
        // ignoring the year.
        DataRow headIn = dataIn().head();
        if (!headIn.exists("BeginDate_"))
            throw new WorkingException(Lang.as("开始日期不允许为空!"));
        if (!headIn.exists("EndDate_"))
            throw new WorkingException(Lang.as("结束日期不允许为空!"));
        Datetime BeginDate = headIn.getFastDate("BeginDate_");
        Datetime EndDate = headIn.getFastDate("EndDate_");
        // Ranges longer than 10 days are refused. For example, a span of 11 days throws.
        if (EndDate.subtract(Datetime.DateType.Day, BeginDate) > 10)
            throw new WorkingException(Lang.as("只能查询10天以内的生日信息！"));

        BuildQuery f = new BuildQuery(this);
        f.byField("v.CorpNo_", getCorpNo());
        // After status and the optional text, a birthday condition follows. Within one month it is
        // a single day range. Across months it is split in two: a start on the 28th of a 31-day
        // month and an end on the 3rd of the next month match days 28 to 31 of the first month or
        // days 1 to 3 of the second.
        f.byParam("v.Status_<>2");
        if (headIn.hasValue("SearchText_"))
            f.byLink(new String[]{"v.Code_", "v.Name_", "v.Phone_", "v.CusCode_", "v.Remark_", "v.Tel1_", "v.PYCode_"}, headIn.getString("SearchText_"));

        // 跨月时分别按开始月份和结束月份查询
        if (EndDate.get(Datetime.DateType.Month) != BeginDate.get(Datetime.DateType.Month))
            f.byParam(String.format("(month(v.BirthDay_)=%d and day(v.BirthDay_) between %d and %d) or (month(v.BirthDay_)=%d and day(v.BirthDay_) between %d and %d)",
                    BeginDate.get(Datetime.DateType.Month), BeginDate.get(Datetime.DateType.Day), BeginDate.toMonthEof().get(Datetime.DateType.Day),
                    EndDate.get(Datetime.DateType.Month), EndDate.toMonthBof().get(Datetime.DateType.Day), EndDate.get(Datetime.DateType.Day)));
        else
            f.byParam(String.format("month(v.BirthDay_)=%d and day(v.BirthDay_) between %d and %d",
                    BeginDate.get(Datetime.DateType.Month), BeginDate.get(Datetime.DateType.Day), EndDate.get(Datetime.DateType.Day)));

        // Net points are computed in SQL here, rather than in a loop as in Search.
        f.add("select v.Code_,v.Phone_,v.Name_,v.DisAcountType_,v.Discount_,v.CusCode_,");
        f.add("c.ShortName_ as CusName_,v.BirthDay_,(v.Values_-v.UseValues_) as EffectValues_ ");
        f.add("from %s v ", "vipcard");
        f.add("inner join %s c on v.CorpNo_=c.CorpNo_ and v.CusCode_=c.Code_ and c.SalesMode_=1", "cusinfo");
        f.setOrderText("order by v.Code_");
        MysqlQuery cdsTmp = f.open();

        dataOut().appendDataSet(cdsTmp);
        return true;
    }

    public boolean searchExchangeError() {
        // Lists cards of discount type 0 whose integral rate is high relative to their exchange
        // value, with net points added to each row.
        DataRow headIn = dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("v.CorpNo_", getCorpNo());
        // Cards are kept when IntegralRate_ / Exchange_ is above 0.1. For example, 1/100 = 0.01 is
        // left out, while 20/100 = 0.2 is listed.
        f.byParam("v.IntegralRate_ / v.Exchange_ > 0.1");
        f.byField("v.Disacounttype_", 0);
        if (headIn.hasValue("SearchText_"))
            f.byLink(new String[]{"v.Name_", "c.Name_"}, headIn.getString("SearchText_"));
        if (headIn.hasValue("Status_"))
            f.byField("v.Status_", headIn.getInt("Status_"));
        f.add("select v.Phone_,v.Code_,v.Name_,v.IntegralRate_,v.Exchange_,v.Values_,v.UseValues_,v.Status_,");
        // The same ratio is returned as Rate so the caller can see how far each card exceeds it.
        f.add("(v.IntegralRate_ / v.Exchange_ ) Rate,c.Code_ CusCode_,c.Name_ CusName_");
        f.add("from %s v", "vipcard");
        f.add("inner join %s c on v.CorpNo_=c.CorpNo_ and v.CusCode_=c.Code_", "cusinfo");

        DataSet dataOut = f.open();
        // EffectValues_ is filled as Values_ minus UseValues_ for each row before the rows are
        // copied into the service output.
        while (dataOut.fetch())
            dataOut.setValue("EffectValues_", dataOut.getDouble("Values_") - dataOut.getDouble("UseValues_"));
        dataOut().appendDataSet(dataOut);
        return true;
    }

    /**
     * The annotation rejects an empty Code_ with the given message before the body runs.
     */
    @DataValidate(name = "会员卡号", message = "%s不允许为空", value = "Code_")
    public DataSet download(IHandle handle, DataRow headIn) {
        // Returns the card as a data set detached from storage, so changes to it are not written
        // back.
        return EntityOne.open(handle, VipCardEntity.class, headIn.getString("Code_"))
                .dataSet().disableStorage();
    }

    /**
     * CusCorpNo_ is required by the annotation.
     */
    @DataValidate(value = "CusCorpNo_")
    public DataSet getDiscount(IHandle handle, DataRow headIn) {
        // safeString is applied before the value goes into the query filter.
        String cusCorpNo = Utils.safeString(headIn.getString("CusCorpNo_"));  //零售商代码

        BuildQuery f = new BuildQuery(handle);
        f.add("select CusCode_,Code_,Discount_ from %s", "vipcard");
        f.byField("CorpNo_", handle.getCorpNo());
        f.byField("VineCorp_", cusCorpNo);
        // Returns customer code, card code and discount for cards linked to that corp, marked OK
        // and detached from storage, even when no rows match.
        return f.open().setOk().disableStorage();
    }
}
