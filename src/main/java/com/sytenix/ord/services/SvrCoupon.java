/*
 * Manages coupons stored as a header row in t_coupon_h and per-customer detail rows in t_coupon_b,
 * both keyed by CorpNo_ and Code_. The maintenance calls run in this order: append creates a
 * header with Final_ false, saveConfig stores its Config_ JSON, modify attaches customer detail
 * rows, and updateFinal makes it effective only when a config and at least one detail row exist.
 * getCouponData and selectCoupon look up a Spring bean named by the header's Class_ to decide
 * whether a coupon fits an order and to apply it. The remaining methods are read-only reports over
 * the same two tables. Each call reads its parameters from dataIn and writes its rows to dataOut.
 */
package com.sytenix.ord.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.ISystemTable;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.options.user.ShowAllCus;
import site.diteng.common.admin.utils.DitengCommon;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.crm.other.CusNotFindException;
import site.diteng.common.ord.forms.coupon.ICoupon;
import site.diteng.common.pdm.utils.PdmTools;

/**
 * 优惠卷
 *
 */
@Component
@Scope("prototype")
@LastModified(main = "王明", name = "王明", date = "2024-03-08")
public class SvrCoupon extends CustomService {

    /**
     * Supplies the user-info table name that searchCus and searchCusCoupon join to get the
     * salesperson's name.
     */
    @Autowired
    private ISystemTable systemTable;

    // 查询
    public boolean search() {
        // Every filter is optional except the company number, so an empty head returns all of the
        // company's coupons.
        DataRow headIn = this.dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        // 生效日期
        if (headIn.hasValue("BeginDateFrom"))
            f.byBetween("BeginDate_", headIn.getFastDate("BeginDateFrom"), headIn.getFastDate("BeginDateTo"));
        // 失效日期
        if (headIn.hasValue("EndDateFrom"))
            f.byBetween("EndDate_", headIn.getFastDate("EndDateFrom"), headIn.getFastDate("EndDateTo"));
        // 查询条件
        if (headIn.hasValue("SearchText_")) {
            // Fuzzy match across coupon code, subject and remark.
            f.byLink(new String[]{"Code_", "Subject_", "Remark_"}, headIn.getString("SearchText_"));
        }
        // 是否生效
        if (headIn.hasValue("Final_"))
            f.byField("Final_", headIn.getBoolean("Final_"));
        // 状态
        if (headIn.hasValue("Status_")) {
            // Status_ -2 means any status of 0 or above, so negative statuses are left out. Any
            // other value must match exactly.
            if (headIn.getInt("Status_") == -2)
                f.byParam("Status_ > -1");
            else
                f.byField("Status_", headIn.getInt("Status_"));
        }
        // The select text comes after the conditions, and the query builder attaches the
        // conditions collected above when it opens.
        f.add("select * from %s", "t_coupon_h");
        f.openReadonly();
        // Rows go into the dataOut body. The head is left empty.
        this.dataOut().appendDataSet(f.dataSet());
        return true;
    }

    // 新增
    public boolean append() throws DataValidateException, WorkingException {
        DataRow headIn = this.dataIn().head();
        // 生效日期
        String beginDate = headIn.getString("BeginDate_");
        // stopRun throws the message when its condition is true, so each check ends the call
        // before anything is written.
        DataValidateException.stopRun(Lang.as("生效日期不允许为空！"), Utils.isEmpty(beginDate));
        // 失效日期
        String endDate = headIn.getString("EndDate_");
        DataValidateException.stopRun(Lang.as("失效日期不允许为空！"), Utils.isEmpty(endDate));
        // 优惠卷类型
        String couponClass = headIn.getString("Class_").split("`")[0];
        DataValidateException.stopRun(Lang.as("优惠券类型不允许为空！"), Utils.isEmpty(couponClass));
        // 发行数量
        int num = headIn.getInt("Num_");
        // 备注
        String remark = headIn.getString("Remark_");
        // 获取编码
        String couponNo = this.getNewCouponNo();
        // The coupon type bean supplies the subject, so no subject is taken from the input on
        // creation. A Class_ that names no bean fails here, before any write.
        ICoupon obj = Application.getBean(this, couponClass);
        String subject = obj.getSubject();
        // 检查编号是否重复
        MysqlQuery dsH = new MysqlQuery(this);
        // The generated code is checked against existing rows. The query is opened for editing so
        // the new row can be appended and posted on the same dataset.
        dsH.add("select * from %s where CorpNo_='%s' and Code_='%s'", "t_coupon_h", this.getCorpNo(), couponNo);
        dsH.open();
        // Throws if a row with the generated code already exists.
        if (!dsH.eof())
            throw new DataValidateException(Lang.as("此优惠券编号已存在！"));
        // 写入优惠券主表资料
        dsH.append();
        dsH.setValue("CorpNo_", this.getCorpNo());
        dsH.setValue("Code_", couponNo);
        dsH.setValue("Subject_", subject);
        dsH.setValue("BeginDate_", beginDate);
        dsH.setValue("EndDate_", endDate);
        // New coupons start not effective. Only updateFinal can set Final_ to true, and it does so
        // after config and customers are in place.
        dsH.setValue("Final_", false);
        dsH.setValue("Remark_", remark);
        dsH.setValue("Num_", num);
        dsH.setValue("Class_", couponClass);
        dsH.setValue("UpdateUser_", this.getUserCode());
        dsH.setValue("UpdateDate_", new Datetime());
        dsH.setValue("AppUser_", this.getUserCode());
        dsH.setValue("AppDate_", new Datetime());
        // A single post writes the header. Detail rows are added later through modify.
        dsH.post();
        // The caller gets the generated code back, for the saveConfig and modify calls that
        // follow.
        this.dataOut().head().setValue("Code_", couponNo);
        return true;
    }

    // 产生新优惠券编号
    private String getNewCouponNo() throws WorkingException {
        // Numbering starts at 1 when the company has no matching code yet.
        int i = 1;
        BuildQuery f = new BuildQuery(this);
        // Only one row is needed: the newest matching code by UID_, taken from the descending
        // order set below.
        f.setMaximum(1);
        f.byField("CorpNo_", this.getCorpNo());
        // The doubled percent sign escapes the format placeholder, giving a LIKE on the YHQ
        // prefix. Only nine-character codes count, so hand-typed codes of other lengths never
        // affect numbering.
        f.byParam("Code_ like 'YHQ%%' and length(Code_)=9");
        f.add("select Code_ from %s", "t_coupon_h");
        f.setOrderText("order by UID_ desc");
        f.openReadonly();
        if (!f.dataSet().eof()) {
            // The code is read while the cursor is on the first (newest) row.
            String code = f.dataSet().getString("Code_");
            // Utils.copy is 1-based here, so copying from position 4 drops the prefix. For example
            // "YHQ000123" gives "000123", which is 123, so i becomes 124. Digits that do not parse
            // count as 0, which restarts at 1.
            i = Utils.strToIntDef(Utils.copy(code, 4, code.length()), 0) + 1;
        }
        // Six digits hold at most 999999, so the next number after that cannot be encoded.
        if (i > 999999)
            throw new WorkingException(Lang.as("编码总数大于 999999，系统暂不支持！"));
        // Padding with nine zeros guarantees at least six characters to cut from.
        String str = "000000000" + Utils.intToStr(i);
        // Copying from length-5 keeps the last six characters. For i=124 the string "000000000124"
        // has length 12, so the copy starts at position 7 and gives "000124", and the result is
        // "YHQ000124".
        return "YHQ" + Utils.copy(str, str.length() - 5, str.length());
    }

    // 下载
    public boolean download() throws DataValidateException, CusNotFindException {
        // Only an exactly empty code is rejected here.
        String code = this.dataIn().head().getString("Code_");
        DataValidateException.stopRun(Lang.as("优惠券条码不允许为空！"), "".equals(code));
        // 优惠券主表资料
        MysqlQuery dsH = new MysqlQuery(this);
        dsH.add("select * from %s where CorpNo_='%s' and Code_='%s'", "t_coupon_h", this.getCorpNo(), code);
        dsH.openReadonly();
        DataValidateException.stopRun(Lang.as("优惠券不存在！"), dsH.eof());
        // Header values go into the dataOut head and detail rows into its body, so one response
        // carries both.
        this.dataOut().head().copyValues(dsH.current());
        // 优惠券明细资料
        MysqlQuery dsB = new MysqlQuery(this);
        dsB.add("select * from %s where CorpNo_='%s' and Code_='%s'", "t_coupon_b", this.getCorpNo(), code);
        dsB.openReadonly();
        this.dataOut().appendDataSet(dsB);
        // 明细客户名称
        BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
        // fetch walks every detail row that was just appended.
        while (this.dataOut().fetch()) {
            // Falls back to a default value when the customer has no short name or no record.
            this.dataOut().setValue("CusName_",
                    cl.getOrDefault(CusInfoEntity::getShortName_, this.dataOut().getString("CusCode_")));
            // Unlike the name lookup, a missing customer record throws CusNotFindException, so one
            // detail row with an unknown customer fails the whole download.
            this.dataOut().setValue("CusType_", cl.get(this.dataOut().getString("CusCode_"))
                    .orElseThrow(() -> new CusNotFindException(this.dataOut().getString("CusCode_"))).getCusType_());
            // The same customer lookup is repeated to fill the permission level.
            this.dataOut().setValue("OutUPLevel_", cl.get(this.dataOut().getString("CusCode_"))
                    .orElseThrow(() -> new CusNotFindException(this.dataOut().getString("CusCode_"))).getOutUPLevel_());
        }
        return true;
    }

    // 编辑
    public boolean modify() throws DataValidateException {
        // Unlike append, every header field is validated here, and an issue quantity of 0 or less
        // is rejected.
        DataRow headIn = this.dataIn().head();
        // 检查编号
        String code = headIn.getString("Code_");
        DataValidateException.stopRun(Lang.as("优惠券编号不允许为空！"), "".equals(code));
        // 优惠券标题
        String subject = headIn.getString("Subject_");
        DataValidateException.stopRun(Lang.as("优惠券标题不允许为空"), Utils.isEmpty(subject));
        // 生效日期
        String beginDate = headIn.getFastDate("BeginDate_").getDate();
        DataValidateException.stopRun(Lang.as("生效日期不允许为空"), Utils.isEmpty(beginDate));
        // 失效日期
        String endDate = headIn.getFastDate("EndDate_").getDate();
        DataValidateException.stopRun(Lang.as("失效日期不允许为空"), Utils.isEmpty(endDate));
        // 发行数量
        int num = headIn.getInt("Num_");
        // Rejects an issue quantity of 0 or less.
        DataValidateException.stopRun(Lang.as("发行数量不允许小于等于0"), num <= 0);
        // 检查数据
        MysqlQuery dsH = new MysqlQuery(this);
        dsH.add("select * from %s where CorpNo_='%s' and Code_='%s'", "t_coupon_h", this.getCorpNo(), code);
        // Opened for editing because the header row is updated in place below.
        dsH.open();
        // Throws when no header row exists for the code.
        DataValidateException.stopRun(Lang.as("优惠券不存在！"), dsH.eof());
        // 原数量
        int oldNum = dsH.getInt("Num_");
        // 写入优惠券主表资料
        dsH.edit();
        dsH.setValue("Subject_", subject);
        dsH.setValue("BeginDate_", beginDate);
        dsH.setValue("EndDate_", endDate);
        dsH.setValue("Remark_", headIn.getString("Remark_"));
        // The quantity is compared with the stored one, so resending the same number is allowed
        // even after customers have been added.
        if (oldNum != num) {
            // Throws when any detail row exists, so the quantity can change only before customers
            // are attached.
            this.checkCouponB(code, num);
            dsH.setValue("Num_", num);
        }
        dsH.setValue("UpdateUser_", this.getUserCode());
        dsH.setValue("UpdateDate_", new Datetime());
        // The header is posted before the detail rows are synced. A later failure in the detail
        // loops leaves the header already saved.
        dsH.post();
        // 检查优惠券明细资料
        MysqlQuery dsB = new MysqlQuery(this);
        dsB.add("select * from %s where CorpNo_='%s' and Code_='%s'", "t_coupon_b", this.getCorpNo(), code);
        // Opened for editing because detail rows are deleted, updated and appended below.
        dsB.open();
        // 取出优惠卷明细表中明细主键
        DataSet dataIn = this.dataIn();
        // Removes stored rows whose It_ no longer appears in the input, so dropping a customer
        // from the list deletes its row.
        while (dsB.fetch()) {
            // 优惠券是否包含此明细，如不包含则删除此条明细
            if (!dataIn.locate("It_", dsB.getInt("It_"))) {
                dsB.delete();
            }
        }
        // Both cursors are moved back to the start after the previous loops so the next pass
        // covers every input row.
        dsB.first();
        dataIn.first();
        // 重新写入优惠券明细
        while (dataIn.fetch()) {
            // A matching It_ updates only the remark. The customer and status of an existing row
            // are never changed here.
            if (dsB.locate("It_", dataIn.getInt("It_")))
                dsB.edit();
            else {
                // Rows with no match are new customers. They start with Status_ 0 (unused) and a
                // temporary It_ equal to their record position.
                dsB.append();
                dsB.setValue("CorpNo_", this.getCorpNo());
                dsB.setValue("Code_", code);
                dsB.setValue("It_", dsB.recNo());
                dsB.setValue("Status_", 0);
                dsB.setValue("CusCode_", dataIn.getString("CusCode_"));
                dsB.setValue("VineCorp_", dataIn.getString("VineCorp_"));
            }
            // Remark is written for both existing and newly appended rows.
            dsB.setValue("Remark_", dataIn.getString("Remark_"));
            dsB.post();
        }
        // 重排主键顺序
        dsB.first();
        // Renumbers It_ to record position so the keys stay consecutive after deletes. For
        // example, rows 1, 2, 3 with row 2 removed become 1 and 2.
        while (dsB.fetch()) {
            dsB.edit();
            dsB.setValue("It_", dsB.recNo());
            dsB.post();
        }
        return true;
    }

    /**
     * Throws when the coupon already has any detail rows. modify calls this before changing the
     * issue quantity.
     */
    private void checkCouponB(String code, int num) throws DataValidateException {
        MysqlQuery dsB = new MysqlQuery(this);
        dsB.add("select * from %s where CorpNo_='%s' and Code_='%s'", "t_coupon_b", this.getCorpNo(), code);
        dsB.open();
        if (!dsB.eof())
            throw new DataValidateException(Lang.as("已存在优惠券使用明细，不允许修改发行数量"));
    }

    /**
     * Removes the header and every detail row in one transaction.
     */
    public boolean delete() throws DataValidateException {
        String code = this.dataIn().head().getString("Code_");
        // Only an exactly empty code is rejected here.
        DataValidateException.stopRun(Lang.as("优惠券编号不允许为空！"), "".equals(code));
        try (Transaction tx = new Transaction(this)) {
            // 删除主单
            MysqlQuery dsH = new MysqlQuery(this);
            dsH.add("select * from %s where CorpNo_='%s' and Code_='%s'", "t_coupon_h", this.getCorpNo(), code);
            dsH.open();
            // The existence check runs inside the transaction, so a missing code throws before
            // anything is deleted and commit is never reached.
            DataValidateException.stopRun(Lang.as("优惠券编号不存在"), dsH.eof());
            dsH.delete();
            // 删除明细
            MysqlQuery dsB = new MysqlQuery(this);
            dsB.add("select * from %s where CorpNo_='%s' and Code_='%s'", "t_coupon_b", this.getCorpNo(), code);
            dsB.open();
            // Every detail row is deleted one at a time through the dataset.
            while (dsB.fetch()) {
                dsB.delete();
            }
            // Commit runs only after both the header and all detail rows have been deleted.
            tx.commit();
        }
        return true;
    }

    // 生效/撤销
    public boolean updateFinal() throws DataValidateException {
        // Final_ true in the input means make the coupon effective, and false means withdraw it.
        // Each direction has its own checks.
        DataRow headIn = this.dataIn().head();
        // 检查编号
        String code = headIn.getString("Code_");
        DataValidateException.stopRun(Lang.as("优惠券编号不允许为空！"), "".equals(code));
        // 检查数据
        MysqlQuery dsH = new MysqlQuery(this);
        dsH.add("select * from %s where CorpNo_='%s' and Code_='%s'", "t_coupon_h", this.getCorpNo(), code);
        dsH.open();
        // Throws when no header row exists for the code.
        DataValidateException.stopRun(Lang.as("优惠券不存在！"), dsH.eof());
        // 优惠券配置资料
        String config = dsH.getString("Config_");
        // 检查优惠券配置信息
        if (Utils.isEmpty(config) && headIn.getBoolean("Final_"))
            throw new DataValidateException(Lang.as("此优惠券还未进行配置，不允许生效！"));
        // 检查是否添加有效下游
        MysqlQuery dsB = new MysqlQuery(this);
        dsB.add("select * from %s where CorpNo_='%s' and Code_='%s'", "t_coupon_b", this.getCorpNo(), code);
        // Detail rows are loaded for two checks: at least one row must exist before the coupon is
        // made effective, and no row may have Status_ 1 (used) when it is withdrawn.
        dsB.open();
        // Making a coupon effective requires at least one detail row.
        if (dsB.eof() && headIn.getBoolean("Final_"))
            throw new DataValidateException(Lang.as("此优惠券还未添加可以使用的下游，不允许生效！"));
        // 检查是否已有使用
        if (dsB.locate("Status_", 1) && !headIn.getBoolean("Final_"))
            throw new DataValidateException(Lang.as("此优惠券已有下游使用，不允许撤销！"));
        // 写入
        dsH.edit();
        // The header Status_ follows Final_, 1 or 0. search, updateFinal's callers and
        // searchCusCoupon filter on it, and searchCusCoupon and couponUseDetail only count headers
        // with Status_ 1.
        dsH.setValue("Final_", headIn.getBoolean("Final_"));
        dsH.setValue("Status_", headIn.getBoolean("Final_") ? 1 : 0);
        dsH.setValue("UpdateUser_", this.getUserCode());
        dsH.setValue("UpdateDate_", new Datetime());
        dsH.post();
        return true;
    }

    // 保存配置，此处的配置具体根据优惠券类型写，此处只负责进行保存
    public boolean saveConfig() throws DataValidateException {
        // Config_ is stored as received. Its JSON layout belongs to the coupon type bean, which
        // reads it in getCouponData and selectCoupon.
        DataRow headIn = this.dataIn().head();
        String code = headIn.getString("Code_");
        // Only an exactly empty code is rejected here.
        DataValidateException.stopRun(Lang.as("优惠券编号不允许为空！"), "".equals(code));
        // 配置信息
        String config = headIn.getString("Config_");
        // 检查数据
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s where CorpNo_='%s' and Code_='%s'", "t_coupon_h", this.getCorpNo(), code);
        ds.open();
        // Throws when no header row exists for the code.
        DataValidateException.stopRun(Lang.as("优惠券不存在！"), ds.eof());
        ds.edit();
        // No check of Final_ is made here, so the config is replaced whatever the coupon's state.
        ds.setValue("Config_", config);
        ds.setValue("UpdateUser_", this.getUserCode());
        ds.setValue("UpdateDate_", new Datetime());
        ds.post();
        return true;
    }

    // 产品选择列表
    public boolean searchPart() throws DataValidateException {
        // Lists products for the coupon's config screen and drops those the config already
        // contains.
        DataRow headIn = this.dataIn().head();
        // 检查编号
        String code = headIn.getString("Code_");
        DataValidateException.stopRun(Lang.as("优惠券编号不允许为空！"), "".equals(code));
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        // 限定产品使用状态与分类
        f.byParam("Used_<2 and Classify_<>1");
        // 品牌
        if (headIn.hasValue("Brand_"))
            f.byField("Brand_", headIn.getString("Brand_"));
        // 类别1
        if (headIn.hasValue("Class1_"))
            f.byField("Class1_", headIn.getString("Class1_"));
        // 类别2
        if (headIn.hasValue("Class2_"))
            f.byField("Class2_", headIn.getString("Class2_"));
        // 类别3
        if (headIn.hasValue("Class3_"))
            f.byField("Class3_", headIn.getString("Class3_"));
        // 查询条件
        if (headIn.hasValue("SearchText_")) {
            // When the search text yields any items they are matched as exact product codes;
            // otherwise the text is used as one fuzzy term across the listed columns.
            List<String> items = DitengCommon.stringAsList(headIn.getString("SearchText_"));
            if (items.size() > 0)
                f.byRange("Code_", items.toArray(new String[0]));
            else
                f.byLink(new String[]{"Code_", "Desc_", "Spec_", "Class1_", "Class2_", "Class3_", "PYCode_"}, headIn.getString("SearchText_"));
        }
        // 取前行数
        if (headIn.hasValue("MaxRecord_"))
            f.setMaximum(headIn.getInt("MaxRecord_"));
        else
            f.setMaximum(100);
        // Columns are listed explicitly, and the query builder adds the filters above when it
        // opens.
        f.add("select Code_,Desc_,Spec_,Unit_,Brand_,Class1_,Class2_,Class3_");
        f.add("from %s", "PartInfo");
        f.openReadonly();
        // Products are added to dataOut before the coupon is checked, so an unknown coupon code
        // still throws after the product query has run.
        this.dataOut().appendDataSet(f.dataSet());
        // 检查优惠券，已配置在优惠券中的产品无法再进行选择
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s where CorpNo_='%s' and Code_='%s'", "t_coupon_h", this.getCorpNo(), code);
        ds.open();
        // Throws when no header row exists for the code.
        DataValidateException.stopRun(Lang.as("优惠券不存在！"), ds.eof());
        // 优惠券配置资料
        String config = ds.getString("Config_");
        DataSet dataSet = new DataSet();
        // The config is parsed as a DataSet, whose rows carry a PartCode_ each. An empty config
        // gives no rows, so no products are removed.
        dataSet.setJson(config);
        // 组合优惠券可重复选择产品
        boolean isCombination = "couponCombination".equals(ds.getString("Class_"));
        // For every type except couponCombination, products already in the config are deleted from
        // the result, so each product appears in only one config row.
        while (this.dataOut().fetch()) {
            if (!isCombination && dataSet.locate("PartCode_", this.dataOut().getString("Code_"))) {
                this.dataOut().delete();
            }
        }
        return true;
    }

    // 优惠券查询客户列表
    public boolean searchCus() {
        // Lists enabled customers that can be attached to a coupon.
        DataRow headIn = this.dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("c.CorpNo_", this.getCorpNo());
        // 排除停用客户
        f.byField("c.Disable_", false);
        // 模糊查询
        if (headIn.hasValue("SearchText_"))
            f.byLink(new String[]{"c.Code_", "c.ShortName_", "c.PYCode_", "c.Name_", "c.ERPCode_", "c.VineCorp_"},
                    headIn.getString("SearchText_"));
        // With the show-all option on, the salesperson filter is optional; with it off, only
        // customers whose salesperson is the current user are returned.
        if (ShowAllCus.isOn(this)) {
            // 业务
            if (headIn.hasValue("SalesCode_"))
                f.byField("c.SalesCode_", headIn.getString("SalesCode_"));
        } else {
            // Limits the list to customers assigned to the current user.
            f.byField("c.SalesCode_", this.getUserCode());
        }
        // 客户类型
        if (headIn.hasValue("CusType_"))
            f.byField("c.CusType_", headIn.getString("CusType_"));
        // 权限级别
        if (headIn.hasValue("OutUPLevel_"))
            f.byField("c.OutUPLevel_", headIn.getInt("OutUPLevel_"));
        // 区域1
        if (headIn.hasValue("Area1_"))
            f.byField("c.Area1_", headIn.getString("Area1_"));
        // 区域2
        if (headIn.hasValue("Area2_"))
            f.byField("c.Area2_", headIn.getString("Area2_"));
        // 区域3
        if (headIn.hasValue("Area3_"))
            f.byField("c.Area3_", headIn.getString("Area3_"));
        // 取前行数，默认 100 行
        if (headIn.hasValue("MaxRecord_"))
            f.setMaximum(headIn.getInt("MaxRecord_"));
        else
            f.setMaximum(100);
        f.add("select c.Code_,c.ShortName_,c.Name_,c.VineCorp_,c.OutUPLevel_,c.SalesCode_,a.Name_ as SalesName_,");
        f.add("c.CusType_ from %s c", "cusinfo");
        // The inner join drops customers whose SalesCode_ has no matching user record.
        f.add("inner join %s a on c.CorpNo_=a.CorpNo_ and c.SalesCode_=a.Code_", systemTable.getUserInfo());
        f.setOrderText("order by c.UID_ desc,c.OutUPLevel_,c.CusType_,c.Code_");
        // Rows are listed newest customer first, then by level, type and code.
        f.openReadonly();
        this.dataOut().appendDataSet(f.dataSet());
        return true;
    }

    // 获取客户可使用的优惠券
    public boolean getCouponData() throws DataException {
        // Lists the coupons a customer can apply to the order given by TBNo_. Each coupon's type
        // bean decides whether it fits.
        DataRow headIn = this.dataIn().head();
        // 客户编号
        String cusCode = headIn.getString("CusCode_");
        DataValidateException.stopRun(Lang.as("客户代码不允许为空！"), Utils.isEmpty(cusCode));
        // 当前单号
        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun(Lang.as("单号不允许为空！"), Utils.isEmpty(tbNo));
        // 明细资料
        DataSet cdsTranB = this.getTranB(tbNo);
        // An order with no eligible detail lines returns an empty result, not an error.
        if (cdsTranB.eof())
            return true;
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select h.Subject_,h.Class_,h.Code_,h.BeginDate_,h.EndDate_,h.Config_ from %s b", "t_coupon_b");
        ds.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.Code_=b.Code_", "t_coupon_h");
        ds.add("where b.CorpNo_='%s' and b.CusCode_='%s'", this.getCorpNo(), cusCode);
        // Only effective coupons valid today, with the customer's detail row still unused (Status_
        // 0), are considered.
        ds.add("and '%s' between h.BeginDate_ and h.EndDate_ and h.Final_=1 and b.Status_=0", new Datetime().getDate());
        ds.openReadonly();
        while (ds.fetch()) {
            String code = ds.getString("Code_");
            String couponClass = ds.getString("Class_");
            ICoupon obj = Application.getBean(this, couponClass);
            // The type bean checks the coupon against the order lines. Coupons that fail are left
            // out without error.
            if (obj.pass(code, cdsTranB)) {
                this.dataOut().append();
                // The joined header columns are copied first, then the derived columns are added.
                this.dataOut().copyRecord(ds.current());
                // 优惠券金额
                DataSet data = new DataSet().setJson(ds.getString("Config_"));
                // Amount_ is read from the head of the parsed config, so it is zero or absent for
                // types that keep no amount there.
                this.dataOut().setValue("Amount_", data.head().getDouble("Amount_"));
                // The type bean turns the config into a description for display.
                this.dataOut().setValue("ConfigInfo", obj.getCouponConfigInfo(ds.getString("Config_")));
            }
        }
        return true;
    }

    // 选择优惠券，交由对应的优惠券类型处理
    public boolean selectCoupon() throws Exception {
        // Applies one coupon to an order. This method validates and prepares the config; the type
        // bean's process does the actual work.
        DataRow headIn = this.dataIn().head();
        // 客户编号
        String cusCode = headIn.getString("CusCode_");
        DataValidateException.stopRun(Lang.as("客户代码不允许为空！"), Utils.isEmpty(cusCode));
        // 当前单号
        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun(Lang.as("单号不允许为空！"), Utils.isEmpty(tbNo));
        // 优惠券编号
        String code = headIn.getString("Code_");
        DataValidateException.stopRun(Lang.as("优惠券编号不允许为空！"), Utils.isEmpty(code));
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select h.Config_,b.It_,b.Status_,h.Subject_,h.Class_,h.Remark_ from %s b", "t_coupon_b");
        ds.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.Code_=b.Code_", "t_coupon_h");
        // The join ties the detail row to this customer, so a coupon not issued to them is
        // rejected below.
        ds.add("where b.CorpNo_='%s' and b.Code_='%s' and b.CusCode_='%s'", this.getCorpNo(), code, cusCode);
        ds.openReadonly();
        if (ds.eof())
            throw new DataValidateException(Lang.as("您无法使用此优惠券！"));
        // Status_ 1 marks a detail row already used.
        if (ds.getInt("Status_") == 1)
            throw new DataValidateException(Lang.as("此优惠券已使用，不允许再次使用！"));
        // 优惠券类型
        String couponClass = ds.getString("Class_");
        // 明细序号
        int it = ds.getInt("It_");
        // The header subject is used unless the header remark has text, in which case the remark
        // replaces it.
        String subject = ds.getString("Subject_");
        // 备注不为空时以备注为主
        if (!Utils.isEmpty(ds.getString("Remark_")))
            subject = ds.getString("Remark_");
        // 优惠券配置资料
        String config = ds.getString("Config_");
        // 以传入的产品数量覆盖配置中的数量
        DataSet dataIn = this.dataIn();
        // With input rows present, quantities sent by the caller replace those in the config.
        // Without input rows, the stored config goes to the bean unchanged.
        if (!dataIn.eof()) {
            DataSet data = new DataSet().setJson(config);
            while (data.fetch()) {
                // Config rows whose PartCode_ is in the input get its Num_ and IsSelect true; the
                // rest stay as stored. For example, a config row for part A with Num_ 1 and an
                // input row A with Num_ 3 becomes Num_ 3 and selected.
                if (dataIn.locate("PartCode_", data.getString("PartCode_"))) {
                    data.setValue("Num_", dataIn.getDouble("Num_"));
                    data.setValue("IsSelect", true);
                }
            }
            // The changed config is turned back into JSON. It is only passed to the bean and never
            // saved to the header.
            config = data.json();
        }
        // The bean's work runs in a transaction that commits only when process returns normally.
        try (Transaction tx = new Transaction(this)) {
            ICoupon obj = Application.getBean(this, couponClass);
            obj.process(code, it, subject, config, tbNo);
            tx.commit();
        }
        return true;
    }

    // 获取用户优惠券信息
    public boolean getMyCoupon() {
        // Lists effective coupons for a customer, filtered by an optional status.
        DataRow headIn = dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("b.CorpNo_", this.getCorpNo());
        if (headIn.hasValue("CusCode_"))
            f.byField("b.CusCode_", headIn.getString("CusCode_"));
        if (headIn.hasValue("VineCorp_"))
            f.byField("b.VineCorp_", headIn.getString("VineCorp_"));
        // 仅查询已生效的优惠券
        f.byField("h.Final_", true);
        if (headIn.hasValue("Status_")) {
            if (headIn.getInt("Status_") == -2) {
                // Status_ -2 selects expired coupons, those whose end date is before today,
                // whatever their detail status.
                f.byParam(String.format("'%s'>h.EndDate_", new Datetime().getDate()));
            } else {
                // Status_ 0 also requires today to fall within the validity period, so unused but
                // expired coupons are left out.
                if (headIn.getInt("Status_") == 0)
                    // 有效时间内
                    f.byParam(String.format("'%s' between h.BeginDate_ and h.EndDate_", new Datetime().getDate()));
                // Any status other than -2 is also matched exactly against the detail row.
                f.byField("b.Status_", headIn.getInt("Status_"));
            }
        }
        if (headIn.hasValue("Code_"))
            f.byField("b.Code_", headIn.getString("Code_"));
        f.add("select h.BeginDate_,h.EndDate_,h.Subject_,h.Remark_,b.Status_,b.UseDate_,h.Config_,h.Code_");
        f.add("from %s b", "t_coupon_b");
        f.add("inner join %s h on b.CorpNo_=h.CorpNo_ and h.Code_=b.Code_", "t_coupon_h");
        f.setOrderText("order by h.BeginDate_");
        // Rows come back ordered by start date.
        f.openReadonly();
        this.dataOut().appendDataSet(f.dataSet());
        return true;
    }

    // 获取明细数据
    private DataSet getTranB(String tbNo) throws DataValidateException {
        // The first two characters of the order number select the order type; for example "OD..."
        // reads OrdB.
        String tb = Utils.copy(tbNo, 1, 2);
        String table;
        switch (TBType.of(tb)) {
            case DE:
                table = "TranDEB";
                break;
            case OD:
                table = "OrdB";
                break;
            case BE:
                table = "TranB2B";
                break;
            // Order types other than the three listed cannot use coupons.
            default:
                throw new DataValidateException(Lang.as("此单别暂不支持优惠券使用"));
        }
        MysqlQuery dsB = new MysqlQuery(this);
        dsB.add("select PartCode_,OriAmount_ from %s where CorpNo_='%s' and TBNo_='%s'", table, this.getCorpNo(), tbNo);
        // Only lines with no SPNo_ value are returned, and only part code and original amount are
        // selected.
        dsB.add("and (SPNo_='' or SPNo_ is null)");
        dsB.openReadonly();
        return dsB;
    }

    /**
     * 查询优惠券
     */
    public boolean searchCusUseDetail() {
        // Lists effective coupon detail rows, with customer names and the type bean's config
        // description.
        DataRow headIn = this.dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("b.CorpNo_", this.getCorpNo());
        if (headIn.hasValue("CusCode_"))
            f.byField("b.CusCode_", headIn.getString("CusCode_"));
        if (headIn.hasValue("Status_"))
            f.byField("b.Status_", headIn.getInt("Status_"));
        if (headIn.hasValue("SearchText_")) {
            f.byLink(new String[]{"h.Code_", "h.Subject_", "h.Remark_", "b.Remark_"}, headIn.getString("SearchText_"));
        }
        f.byField("h.Final_", true);
        f.add("select h.Code_,h.Subject_,h.BeginDate_,h.EndDate_,h.Remark_,b.CusCode_,b.Status_,b.UseDate_,b.It_,");
        // Sort is the source header's UID_ when SrcUID_ is set, otherwise the coupon's own UID_,
        // so rows sharing a source are ordered together.
        f.add("h.Config_,h.Class_,(case when h.SrcUID_=0 then h.UID_ else h.SrcUID_ end) as Sort,h.AppDate_");
        f.add("from %s b", "t_coupon_b");
        f.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.Code_=b.Code_", "t_coupon_h");
        // 排序
        f.setOrderText("order by Sort,h.BeginDate_");
        f.openReadonly();
        this.dataOut().appendDataSet(f.dataSet());
        // 补充客户名称与配置信息
        BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
        // Each row resolves its own type bean, so a Class_ naming no bean stops the loop.
        while (this.dataOut().fetch()) {
            this.dataOut().setValue("CusName_",
                    cl.getOrDefault(CusInfoEntity::getShortName_, this.dataOut().getString("CusCode_")));
            String couponClass = this.dataOut().getString("Class_");
            String config = this.dataOut().getString("Config_");
            ICoupon obj = Application.getBean(this, couponClass);
            this.dataOut().setValue("ConfigInfo", obj.getCouponConfigInfo(config));
        }
        return true;
    }

    /**
     * 复制优惠券
     */
    public boolean copyCoupon() throws DataValidateException, WorkingException {
        // Creates a new coupon from an existing one: header fields and customer rows are copied,
        // but state is reset.
        DataRow headIn = this.dataIn().head();
        String copyCode = headIn.getString("CopyCode_");
        DataValidateException.stopRun(Lang.as("优惠券代码不允许为空！"), Utils.isEmpty(copyCode));
        // 检查复制 Code 的优惠券主体
        MysqlQuery dsOldH = new MysqlQuery(this);
        dsOldH.add("select * from %s where CorpNo_='%s' and Code_='%s'", "t_coupon_h", this.getCorpNo(), copyCode);
        dsOldH.openReadonly();
        // Throws when the source coupon does not exist.
        DataValidateException.stopRun(Lang.as("优惠券不存在！"), dsOldH.eof());
        // 取出复制 Code 的优惠券明细
        MysqlQuery dsOldB = new MysqlQuery(this);
        dsOldB.add("select * from %s where CorpNo_='%s' and Code_='%s'", "t_coupon_b", this.getCorpNo(), copyCode);
        dsOldB.openReadonly();
        // 开始复制
        // 检查编号是否重复
        String couponNo = this.getNewCouponNo();
        MysqlQuery dsNewH = new MysqlQuery(this);
        dsNewH.add("select * from %s where CorpNo_='%s' and Code_='%s'", "t_coupon_h", this.getCorpNo(), couponNo);
        dsNewH.open();
        if (!dsNewH.eof())
            throw new DataValidateException(Lang.as("此优惠券编号已存在！"));
        // 写入优惠券主表资料
        dsNewH.append();
        dsNewH.setValue("CorpNo_", this.getCorpNo());
        dsNewH.setValue("Code_", couponNo);
        // The copy always starts not effective, whatever the source's Final_ value.
        dsNewH.setValue("Final_", false);
        // Only the listed fields are copied, so Final_, Status_ and the audit fields keep the
        // values set here.
        dsNewH.copyRecord(dsOldH.current(),
                new String[]{"Subject_", "BeginDate_", "EndDate_", "Remark_", "Num_", "Class_", "Config_"});
        dsNewH.setValue("UpdateUser_", this.getUserCode());
        dsNewH.setValue("UpdateDate_", new Datetime());
        dsNewH.setValue("AppUser_", this.getUserCode());
        dsNewH.setValue("AppDate_", new Datetime());
        dsNewH.post();
        // 优惠券明细资料
        MysqlQuery dsNewB = new MysqlQuery(this);
        dsNewB.add("select * from %s where CorpNo_='%s' and Code_='%s'", "t_coupon_b", this.getCorpNo(), couponNo);
        dsNewB.open();
        // 复制优惠券明细
        while (dsOldB.fetch()) {
            dsNewB.append();
            dsNewB.setValue("CorpNo_", this.getCorpNo());
            dsNewB.setValue("Code_", couponNo);
            dsNewB.setValue("It_", dsOldB.getInt("It_"));
            dsNewB.setValue("Status_", 0);
            dsNewB.setValue("CusCode_", dsOldB.getString("CusCode_"));
            dsNewB.setValue("VineCorp_", dsOldB.getString("VineCorp_"));
            dsNewB.setValue("Remark_", dsOldB.getString("Remark_"));
            dsNewB.post();
        }
        // The caller gets the new code back.
        this.dataOut().head().setValue("Code_", couponNo);
        return true;
    }

    /**
     * 获取已生效且在有效期内的返利优惠券中，各客户待使用的优惠券金额
     */
    public boolean searchCusCoupon() {
        // Totals unused rebate coupon amounts per customer, along with the customer's receivable
        // balance.
        DataRow headIn = this.dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("b.CorpNo_", this.getCorpNo());
        f.byField("b.Status_", 0);
        // Header Status_ 1 is the value updateFinal writes when a coupon is made effective.
        f.byField("h.Status_", 1);
        f.byParam(String.format("'%s' between h.BeginDate_ and h.EndDate_", new FastDate()));
        f.byField("h.Class_", "couponRebate");
        // 客户
        if (headIn.hasValue("CusCode_"))
            f.byField("b.CusCode_", headIn.getString("CusCode_"));
        // 业务
        if (headIn.hasValue("SalesCode_"))
            f.byField("c.SalesCode_", headIn.getString("SalesCode_"));
        // 模糊查询
        if (headIn.hasValue("SearchText_"))
            f.byLink(new String[]{"c.ShortName_", "c.Name_", "c.PYCode_", "c.Code_"}, headIn.getString("SearchText_"));
        // 非全部客户权限时仅查看本人负责或建立的客户
        if (!ShowAllCus.isOn(this))
            f.byParam(String.format("((c.SalesCode_='%s') or (c.AppUser_='%s'))", this.getUserCode(), this.getUserCode()));
        // With user accreditation on, a customer is kept only when its ObjType_ starts with an
        // ObjCode_ granted to the current user.
        if (PdmTools.enableUserAccredit(this)) {
            f.byParam(String.format(
                    "exists(select * from %s where CorpNo_='%s' and UserCode_='%s' and left(c.ObjType_,length(ObjCode_))=ObjCode_)",
                    "UserAccredit", this.getCorpNo(), this.getUserCode()));
        }
        f.add("select b.CusCode_,c.ShortName_,ar.EndAmount_,u.Name_,c.SalesCode_,u.Name_ as SalesName_,");
        // The amount is cut from the config text: the part after the last colon, minus its final
        // two characters. For example, text ending ":50}]" gives "50".
        f.add("left(substring_index(h.Config_,':',-1), length(substring_index(h.Config_,':',-1))-2) as CouponAmount_");
        f.add("from %s b", "t_coupon_b");
        f.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.Code_=b.Code_", "t_coupon_h");
        f.add("inner join %s c on b.CorpNo_=c.CorpNo_ and b.CusCode_=c.Code_", "cusinfo");
        // The left join keeps customers with no receivable row for the current year-month, leaving
        // EndAmount_ empty.
        f.add("left join %s ar on ar.CorpNo_=c.CorpNo_ and ar.ObjCode_=c.Code_ and ar.YM_=%s and ar.TB_='%s'",
                "ARAPamount", new FastDate().getYearMonth(), TBType.AR.name());
        // The inner join drops customers whose salesperson has no user record.
        f.add("inner join %s u on c.CorpNo_=u.CorpNo_ and c.SalesCode_=u.Code_", systemTable.getUserInfo());
        DataSet ds = f.openReadonly();
        // Rows for a customer already in dataOut add their CouponAmount_ to that row; the first
        // row for each customer is copied as is.
        while (ds.fetch()) {
            if (this.dataOut().locate("CusCode_", ds.getString("CusCode_"))) {
                this.dataOut().setValue("CouponAmount_",
                        this.dataOut().getDouble("CouponAmount_") + ds.getDouble("CouponAmount_"));
            } else
                this.dataOut().append().copyRecord(ds.current());
        }
        return true;
    }

    /**
     * 获取客户优惠券使用明细
     */
    public boolean couponUseDetail() throws DataValidateException {
        // Builds a customer's coupon ledger: rows for amounts granted and rows for amounts used,
        // in one list.
        DataRow headIn = this.dataIn().head();
        // 客户编号
        String cusCode = headIn.getString("CusCode_");
        DataValidateException.stopRun(Lang.as("客户代码不允许为空！"), Utils.isEmpty(cusCode));
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from (");
        // Usage rows come from final order lines with the part code shown below. Their amount is
        // negated into UseAmount_.
        ds.add("select h.TBNo_,h.TBDate_,b.Desc_ as Subject_,0 as 'AddAmount_',b.OriAmount_*-1 as UseAmount_,b.Remark_");
        ds.add("from %s h", "OrdH");
        ds.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "OrdB");
        ds.add("where h.CorpNo_='%s' and h.CusCode_='%s' and b.PartCode_='%s' and b.Final_=1", this.getCorpNo(),
                cusCode, "{09}");
        // UNION without ALL also removes rows that are exact duplicates across both parts.
        ds.add("union");
        ds.add("select h.Code_,h.BeginDate_,h.Subject_,");
        // Grant rows sum the amount cut from each config, using the same text cut as
        // searchCusCoupon, grouped by source coupon so copies sharing a source count as one row.
        ds.add("sum(left(substring_index(h.Config_,':',-1), length(substring_index(h.Config_,':',-1))-2)) as AddAmount_,");
        ds.add("0 as 'UseAmount_',h.Remark_ from %s b", "t_coupon_b");
        ds.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.Code_=b.Code_", "t_coupon_h");
        ds.add("where b.CorpNo_='%s' and b.CusCode_='%s' and h.Status_=1", this.getCorpNo(), cusCode);
        ds.add("group by (case when h.SrcUID_=0 then h.UID_ else h.SrcUID_ end)");
        ds.add(")t");
        // Column names come from the first select, so grant rows are ordered by their coupon's
        // BeginDate_ among the order dates.
        ds.add("order by t.TBDate_");
        ds.openReadonly();
        this.dataOut().appendDataSet(ds);
        return true;
    }
}
