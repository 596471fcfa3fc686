/*
 * Maintains a customer's credit-limit change records in the cuscreditlimit table, always scoped to
 * the current corporation. Records are created unconfirmed by append, edited by modify, and
 * confirmed or unconfirmed by updateFinal. Confirming or unconfirming also recomputes the
 * customer's total credit in cusinfo and pushes it to the ERP when it changes. syncErpCredit is
 * separate: it writes ERP-supplied limits straight in as confirmed records. Change type 0 adds to
 * or subtracts from the limit; type 1 replaces it.
 */
package com.sytenix.cus.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.security.PassportRecord;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.crm.entity.CusCreditLimitEntity;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.stock.bo.SyncERP;

/**
 * Spring prototype scope creates a new instance for each request of the bean, so the
 * dataIn/dataOut state of one call is not shared with another.
 */
@Component
@Scope("prototype")
public class SvrCusCreditLimit extends CustomService {

    /**
     * Turns the user codes stored on a record into display names in download.
     */
    @Autowired
    private UserList userList;

    public boolean search() {
        DataRow headIn = dataIn().head();
        BuildQuery builder = new BuildQuery(this);
        // Every query is limited to the caller's corporation first; the other filters below are
        // only added when their input field has a value.
        builder.byField("CorpNo_", this.getCorpNo());
        if (headIn.hasValue("CusCode_")) {
            builder.byField("CusCode_", headIn.getString("CusCode_"));// 客户代码
        }
        // Only Date_From is checked, and Date_To is read alongside it as the upper bound of the
        // range.
        if (headIn.hasValue("Date_From")) {
            builder.byBetween("EffectDate_", headIn.getFastDate("Date_From"), headIn.getFastDate("Date_To"));//  生效日期
        }
        if (headIn.hasValue("Status_")) {
            builder.byField("Status_", headIn.getInt("Status_"));
        }
        if (headIn.hasValue("Type_")) {
            builder.byField("Type_", headIn.getInt("Type_"));
        }

        builder.add("select * from %s", new Object[]{"cuscreditlimit"});
        builder.setOrderText("order by EffectDate_ desc");
        builder.open();
        dataOut().appendDataSet(builder.dataSet());
        // Customer info is loaded as one batch cache, so the loop below adds each short name
        // without a query per row.
        var cusInfoCache = EntityQuery.findBatch(this, CusInfoEntity.class);
        while (dataOut().fetch())
            dataOut().setValue("CusName_", cusInfoCache.getOrDefault(CusInfoEntity::getShortName_, dataOut().getString("CusCode_")));
        return true;
    }

    /**
     * 通过客户授信额度记录号查询出的记录
     */
    public boolean download() throws DataValidateException, WorkingException {
        // Returns one record by UID_ in the output head, plus the derived display fields CusName_,
        // appUserName, UpdateName and TypeName.
        DataRow headIn = dataIn().head();
        //客户授信额度记录号
        String uid = headIn.getString("UID_");
        DataValidateException.stopRun(Lang.as("客户授信额度记录号不允许为空！"), "".equals(uid));
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "cuscreditlimit");
        // UID_ is parsed with Integer.parseInt, so a value that is not numeric fails with
        // NumberFormatException before any query runs.
        ds.add("where CorpNo_='%s' and UID_=%d", this.getCorpNo(), Integer.parseInt(uid));
        ds.open();
        if (ds.eof()) {
            throw new WorkingException(Lang.as("客户授信额度记录不存在！"));
        }
        var cusInfoCache = EntityQuery.findBatch(this, CusInfoEntity.class);
        dataOut().head().copyValues(ds.current());
        dataOut().head().setValue("CusName_", cusInfoCache.getOrDefault(CusInfoEntity::getShortName_, ds.getString("CusCode_")));
        String appUser = ds.getString("AppUser_");
        dataOut().head().setValue("appUserName", userList.getName(appUser));
        String updateUser = ds.getString("UpdateUser_");
        dataOut().head().setValue("UpdateName", userList.getName(updateUser));
        // Type_ 0 is shown as increase/decrease, and any other value as adjustment.
        dataOut().head().setValue("TypeName", ds.getInt("Type_") == 0 ? Lang.as("增减") : Lang.as("调整"));
        // This overwrites the raw column copied above with a date-only FastDate.
        dataOut().head().setValue("EffectDate_", ds.getFastDate("EffectDate_"));
        return true;
    }

    /**
     * 1.当变更类型为调整时，此时变更额度不可小于零 2.当变更类型为增减时，此时变更额度可大于零，也可小于零
     */
    public boolean append() throws DataValidateException, WorkingException {
        DataRow headIn = dataIn().head();

        // 客户代码
        String cusCode = headIn.getString("CusCode_");
        DataValidateException.stopRun(Lang.as("客户代码不允许空！"), "".equals(cusCode));

        // 生效日期
        String effectDate = headIn.getString("EffectDate_");
        // 变更类型
        int type = headIn.getInt("Type_");
        // Type_ is read before this presence check, so the value used is whatever getInt returns
        // for the input; the check only rejects a missing field.
        DataValidateException.stopRun(Lang.as("变更类型不允许空！"), !headIn.hasValue("Type_"));
        DataValidateException.stopRun(Lang.as("生效日期不允许空！"), "".equals(effectDate));

        // 月调整额度
        double allowAmount = headIn.getDouble("AllowAmount_");
        if (type == 1 && allowAmount < 0) {
            throw new WorkingException(Lang.as("变更类型为调整时,信用额度不允许小于0！"));
        }

        // 失效日期
        String endDate = headIn.getString("EndDate_");

        // Type 0 needs an end date, and so does any type in the two listed corporations.
        // Everywhere else, type 1 must leave the end date blank.
        if (type == 0 || "171005".equals(getCorpNo()) || "224025".equals(getCorpNo())) {
            // 当变更类型为增减时，必须输入失效日期

            // 当变更类型为调整时，不使用失效日期的控制方式(部分账套除外)
            DataValidateException.stopRun(Lang.as("失效日期不允许空！"), "".equals(endDate));
        } else {
            DataValidateException.stopRun(Lang.as("失效日期必须为空！"), !"".equals(endDate));
        }

        // The customer's existing rows are opened only so append() can add to this dataset; none
        // of them is changed.
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "cuscreditlimit");
        ds.add("where CorpNo_='%s' and CusCode_='%s'", this.getCorpNo(), cusCode);
        ds.open();
        ds.append();
        ds.setValue("CorpNo_", this.getCorpNo());
        ds.setValue("EffectDate_", effectDate);
        if (!Utils.isEmpty(endDate)) {
            ds.setValue("EndDate_", endDate);
        } else {
            ds.setValue("EndDate_", null);
        }
        ds.setValue("Type_", type);
        // New records start unconfirmed with Final_ false, and only updateFinal or syncErpCredit
        // makes them count toward the customer total.
        ds.setValue("Status_", CusCreditLimitEntity.StatusEnum.未生效);
        ds.setValue("CusCode_", cusCode);
        ds.setValue("AllowAmount_", allowAmount);
        ds.setValue("Remark_", headIn.getString("Remark_"));
        ds.setValue("Final_", false);
        ds.setValue("UpdateUser_", this.getUserCode());
        ds.setValue("UpdateDate_", new Datetime());
        ds.setValue("AppUser_", this.getUserCode());
        ds.setValue("AppDate_", new Datetime());
        ds.post();

        // 取客户授信额度记录号返回
        dataOut().head().setValue("UID_", ds.getString("UID_"));
        return true;
    }

    /**
     * 通过客户授信额度记录号修改客户授信额度表中的数据
     */
    public boolean modify() throws DataValidateException, WorkingException {
        // Only the fields present in the input are changed. Type_, Status_ and Final_ cannot be
        // edited here, so the customer total is not recomputed.
        DataRow headIn = dataIn().head();
        // 客户授信额度记录号
        String uid = headIn.getString("UID_");
        DataValidateException.stopRun(Lang.as("客户授信额度记录号不允许为空！"), "".equals(uid));
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "cuscreditlimit");
        ds.add("where CorpNo_='%s' and UID_=%d", this.getCorpNo(), Integer.parseInt(uid));
        ds.open();
        if (ds.eof()) {
            throw new WorkingException(Lang.as("客户授信额度记录不存在，无法修改！"));
        }
        ds.edit();
        if (headIn.hasValue("EffectDate_")) {
            // Both dates are reduced to their date part, so a change only in time is treated as
            // the same date.
            String oldDate = ds.getFastDate("EffectDate_").getDate();
            String newDate = headIn.getFastDate("EffectDate_").getDate();
            // 如果新旧日期一样，不做处理与提示
            if (this.existsDate(headIn.getString("EffectDate_"), ds.getString("CusCode_")) && !oldDate.equals(newDate)) {
                // existsDate also finds the record being edited, so the old/new comparison above
                // stops it from rejecting a request that keeps the same date.
                throw new WorkingException(
                        String.format(Lang.as("客户 %s 生效日期 %s 已存在授信额度，不允许修改！"), ds.getString("CusCode_"),
                                headIn.getFastDate("EffectDate_")));
            }
            ds.setValue("EffectDate_", headIn.getString("EffectDate_"));
        }// 生效日期

        if (headIn.hasValue("AllowAmount_")) {
            ds.setValue("AllowAmount_", headIn.getDouble("AllowAmount_"));
        } // 月调整额度

        if (headIn.hasValue("Remark_")) {
            ds.setValue("Remark_", headIn.getString("Remark_"));
        } // 备注信息

        if (headIn.hasValue("EndDate_")) {
            ds.setValue("EndDate_", headIn.getString("EndDate_"));
        } // 失效日期

        ds.setValue("UpdateUser_", this.getUserCode());
        ds.setValue("UpdateDate_", new Datetime());
        ds.post();

        return true;
    }

    /**
     * 通过客户授信额度记录号修改 客户授信额度表中的Final_，当Final_改为是或者否时授信额度表中的数据状态也跟着改变
     */
    public boolean updateFinal() throws DataValidateException, WorkingException {
        // Sets Final_ on one record and derives Status_ from it, then refreshes the customer's
        // total credit within one transaction.
        DataRow headIn = dataIn().head();
        // 客户授信额度记录号
        String uid = headIn.getString("UID_");

        DataValidateException.stopRun(Lang.as("客户授信额度记录号不允许为空！"), "".equals(uid));

        boolean isFinal = headIn.getBoolean("Final_");

        // The permission is checked only when confirming, so any caller that reaches this service
        // can unconfirm a record.
        PassportRecord pr = new PassportRecord(this, "acc.data.input");
        if (isFinal) {
            // “生效”权限使用
            DataValidateException.stopRun(Lang.as("您没有授信额度生效权限，不允许生效！"), !pr.isFinish());
        }

        // The record update and the customer total update commit together. If either throws,
        // tx.commit() is never reached and the try-with-resources closes the transaction
        // uncommitted.
        try (Transaction tx = new Transaction(this)) {
            MysqlQuery ds = new MysqlQuery(this);
            ds.add("select * from %s", "cuscreditlimit");
            ds.add("where CorpNo_='%s' and UID_=%d", this.getCorpNo(), Integer.parseInt(uid));
            ds.open();
            if (ds.eof()) {
                throw new WorkingException(Lang.as("客户授信额度记录不存在，无法操作！"));
            }
            ds.edit();
            //获取生效日期
            FastDate effectDate = ds.getFastDate("EffectDate_");

            CusCreditLimitEntity.StatusEnum status;
            if (isFinal) {
                // compareTo returns 1 only when the effective date is after today. A date of today
                // or earlier becomes 已生效, and a future date becomes 待生效.
                status = effectDate.compareTo(new FastDate()) != 1 ? CusCreditLimitEntity.StatusEnum.已生效 : CusCreditLimitEntity.StatusEnum.待生效;
            } else {
                status = CusCreditLimitEntity.StatusEnum.未生效;
            }

            ds.setValue("Final_", isFinal);
            ds.setValue("Status_", status);
            ds.setValue("UpdateUser_", this.getUserCode());
            ds.setValue("UpdateDate_", new Datetime());
            ds.post();
            dataOut().head().setValue("Status_", ds.getInt("Status_"));

            // This runs after post(), so the total is computed with this record's new Final_ and
            // Status_.
            updateCusAllowAmount(ds.getString("CusCode_"));

            tx.commit();
        }
        return true;
    }

    /**
     * “ERP客户代码”CusCode_， “生效日期”EffectDate_，“客户授信总额度”AllowAmount_ 等字段多值非空时，需要同步客户授信额度
     */
    public boolean syncErpCredit() throws DataValidateException {
        // Upserts one confirmed record keyed by customer and effective date, using the amount sent
        // by the ERP. It does not call updateCusAllowAmount.
        DataRow headIn = dataIn().head();

        String erpCode = headIn.getString("CusCode_");
        DataValidateException.stopRun(Lang.as("ERP客户代码不允许空！"), "".equals(erpCode));

        String effectDate = headIn.getString("EffectDate_");
        DataValidateException.stopRun(Lang.as("生效日期不允许空！"), "".equals(effectDate));

        double allowAmount = headIn.getDouble("AllowAmount_");

        // The ERP code is mapped to the local customer code. If no customer carries that ERP code,
        // the ERP code itself is used.
        String cusCode = getVineCusCode(erpCode);

        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "cuscreditlimit");
        ds.add("where CorpNo_='%s' and CusCode_='%s'", this.getCorpNo(), cusCode);
        ds.add("and EffectDate_='%s'", effectDate);
        ds.open();
        // A new row is created only when none exists for this customer and date. Type, remark and
        // applicant are set only on creation; an existing row keeps them.
        if (ds.eof()) {
            ds.append();
            ds.setValue("CorpNo_", this.getCorpNo());
            ds.setValue("EffectDate_", effectDate);
            ds.setValue("CusCode_", cusCode);
            ds.setValue("Remark_", headIn.getString("Remark_"));
            ds.setValue("Type_", CusCreditLimitEntity.TypeEnum.调整);
            ds.setValue("AppUser_", this.getUserCode());
            ds.setValue("AppDate_", new Datetime());
        } else {
            ds.edit();
        }

        // Both paths end up confirmed and effective, with the amount overwritten.
        ds.setValue("Status_", CusCreditLimitEntity.StatusEnum.已生效);
        ds.setValue("Final_", true);
        ds.setValue("AllowAmount_", allowAmount);
        ds.setValue("UpdateUser_", this.getUserCode());
        ds.setValue("UpdateDate_", new Datetime());
        ds.post();
        return true;

    }

    private String getVineCusCode(String erpCode) {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select Code_ from %s", "cusinfo");
        ds.add("where CorpNo_='%s' and ERPCode_='%s'", this.getCorpNo(), erpCode);
        ds.open();
        // If several customers share the ERP code, the first row returned is used.
        return ds.eof() ? erpCode : ds.getString("Code_");
    }

    /**
     * Total credit = sum of confirmed, Status_=1, type-0 rows effective by today, plus the amount
     * of the most recently updated such type-1 row. For example, type-0 rows of 5000 and -1000
     * with a latest type-1 row of 20000 give 4000 + 20000 = 24000.
     */
    private void updateCusAllowAmount(String cusCode) {
        MysqlQuery ds = new MysqlQuery(this);
        ds.setMaximum(1);
        ds.add("select sum(AllowAmount_) as AllowAmount_ from %s", "cuscreditlimit");
        ds.add("where CorpNo_='%s' and CusCode_='%s'", this.getCorpNo(), cusCode);
        ds.add("and EffectDate_<='%s' and Final_=1 and Type_=0 and Status_=1", new Datetime().getDate());
        ds.open();
        MysqlQuery changeQuery = new MysqlQuery(this);
        changeQuery.setMaximum(1);
        changeQuery.add("select AllowAmount_ from %s", "cuscreditlimit");
        changeQuery.add("where CorpNo_='%s' and CusCode_='%s'", this.getCorpNo(), cusCode);
        changeQuery.add("and EffectDate_<='%s' and Final_=1 and Type_=1 and Status_=1", new Datetime().getDate());
        changeQuery.add("order by UpdateDate_ desc");// 取时间最新的第一条数据，即为最新的一笔
        changeQuery.open();
        // With no matching adjustment, the adjustment part is 0, so the total is just the type-0
        // sum.
        double changeAmount = changeQuery.eof() ? 0 : changeQuery.getDouble("AllowAmount_");
        double allowAmount = ds.eof() ? 0 : ds.getDouble("AllowAmount_");
        // Adjustments are added on top of the increase/decrease sum, not used in place of it.
        allowAmount = allowAmount + changeAmount;
        MysqlQuery dsCus = new MysqlQuery(this);
        dsCus.add("select * from %s", "cusinfo");
        dsCus.add("where CorpNo_='%s' and Code_='%s'", this.getCorpNo(), cusCode);
        dsCus.open();
        // If the customer has no cusinfo row, nothing is written and nothing is synced.
        if (!dsCus.eof()) {
            // 客户总授信额度不相等时，更新erp中的总授信额度并同步erp客户档案
            if (dsCus.getDouble("AllowAmount_") != allowAmount) {
                // The ERP upload is only made when the stored total differs from the new one. It
                // sends a copy of the customer row with the new total under the key AllowAmount.
                SyncERP sync = new SyncERP(this);
                DataSet dsErp = new DataSet();
                dsErp.head().copyValues(dsCus.current());
                dsErp.head().setValue("AllowAmount", allowAmount);
                sync.upload(this.dataIn(), "CusCreditLimit", dsErp);
            }
            // The new total is written to cusinfo even when it equals the stored value.
            dsCus.edit();
            dsCus.setValue("AllowAmount_", allowAmount);
            dsCus.post();
        }

    }

    /**
     * True when any record for this customer already has exactly this effective date. An empty
     * date is rejected with an exception instead of returning false.
     */
    private boolean existsDate(String effectDate, String code) throws WorkingException {
        if ("".equals(effectDate)) {
            throw new WorkingException(Lang.as("生效日期不允许为空！"));
        }
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "cuscreditlimit");
        ds.add("where CorpNo_='%s' and CusCode_='%s'", this.getCorpNo(), code);
        ds.add("and EffectDate_='%s'", effectDate);
        ds.open();
        return !ds.eof();
    }
}
