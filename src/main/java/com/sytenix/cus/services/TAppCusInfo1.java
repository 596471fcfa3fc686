/*
 * Serves customer records for online-sales customers, those with SalesMode_ 1. Download builds a
 * filtered query over cusinfo with the current month's receivable balance and joined vipcard rows.
 * It counts how many narrowing filters were given and caps the result at 100 rows when there are
 * none. It then reorders rows for a search, fills in user names from the UserList cache and
 * attaches per-customer VIP card counts. The write methods delegate to a TAppCusInfo bean
 * initialised from this service. Each runs inside a Transaction that is committed only when the
 * delegate succeeds, except update_CusInfo, which runs without one. Append also opens a VIP card
 * for the new customer when no card has the same name.
 */
package com.sytenix.cus.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.crm.entity.VipCardEntity;
import site.diteng.common.crm.other.CusNotFindException;
import site.diteng.common.crm.services.TAppCusInfo;
import site.diteng.common.pdm.services.price.SalesUnitPriceField;
import site.diteng.common.pdm.utils.PdmTools;

@Component
@Scope("prototype")
@LastModified(name = "张三", date = "2024-03-05")
public class TAppCusInfo1 extends CustomService {

    /**
     * Cache used in Download to turn user codes into display names.
     */
    @Autowired
    private UserList userList;

    public boolean Download() throws DataException {

        DataRow headIn = this.dataIn().head();

        BuildQuery f = new BuildQuery(this);
        f.byField("c.CorpNo_",
            this.getCorpNo());
        // 目前仅支持网销客户，货品经销商模式的客户暂时不识别
        f.byField("c.SalesMode_", 1);
        // total counts only the filters that narrow the result. The fixed corp and SalesMode_
        // conditions, ERPCusCode and SalesArea_ do not count, so giving only ERPCusCode still
        // triggers the 100-row cap.
        int total = 0;
        if (headIn.hasValue("Code_")) {
            f.byField("c.Code_", headIn.getString("Code_"));
            total++;
        }
        if (headIn.hasValue("Disable_")) {
            f.byField("c.Disable_", headIn.getBoolean("Disable_"));
            total++;
        }
        if (headIn.hasValue("AppDate_From")) {
            // The upper bound is AppDate_To plus one day, so records made at any time on the last
            // day fall inside the range. AppDate_To must be present whenever AppDate_From is.
            f.byBetween("c.AppDate_", headIn.getFastDate("AppDate_From"),
                    headIn.getFastDate("AppDate_To").inc(Datetime.DateType.Day, 1));
            total++;
        }
        if (headIn.hasValue("ERPCusCode")) {
            f.byField("c.ERPCode_", headIn.getString("ERPCusCode"));
        }
        if (headIn.hasValue("SalesArea_")) {
            f.byField("c.SalesArea_", headIn.getString("SalesArea_"));
        }
        if (headIn.hasValue("MaxRecord_")) {
            f.setMaximum(headIn.getInt("MaxRecord_"));
            total++;
        }
        // 仅下载终客户
        if (headIn.hasValue("Final_")) {
            f.byField("c.Final_", headIn.getBoolean("Final_"));
            total++;
        }
        if (headIn.hasValue("CusViewTop_")) {
            // 仅下载置顶客户
            f.byField("CusViewTop_", headIn.getBoolean("CusViewTop_"));
            total++;
        }
        if (headIn.hasValue("SearchText_")) {
            // 模糊查询
            f.byLink(new String[]{"c.Code_", "c.PYCode_", "c.ERPCode_",
                            "c.ShortName_", "c.Name_", "c.CorpNo_", "c.Contact_", "c.Tel1_", "c.Mobile_",
                            "c.Address_", "c.VineCorp_", "c.SalesArea_",
                            "vi.Name_", "vi.Code_", "vi.PYCode_", "vi.Phone_", "vi.VineCorp_"},
                    headIn.getString("SearchText_"));
            total++;
        }
        if (headIn.hasValue("OutUPLevel_")) {
            // 下载对应单价的客户
            SalesUnitPriceField upf = new SalesUnitPriceField(this);
            upf.getFieldByLevel(CusInfoEntity.OutUPLevelEnum.values()[headIn.getInt("OutUPLevel_")]);
            f.byField("c.OutUPLevel_", headIn.getInt("OutUPLevel_"));
            total++;
        }
        if (headIn.hasValue("CustomerType")) {
            // 下载门店类型的客户(微商通-批发)
            if (headIn.getInt("CustomerType") == 1) {
                // CustomerType 1 keeps every level except 4, and any other value keeps only levels
                // 2 and 4.
                f.byParam("(c.OutUPLevel_ <> 4)");
            }
            // 下载门店类型的客户(微商通-零售)
            else {
                f.byParam("(c.OutUPLevel_=2 or c.OutUPLevel_=4)");
            }
            total++;
        }

        // 为企业规划 CorpType=5(分渠道客户置顶)
        if (headIn.getInt("CorpType") == 5) {
            // 终端客户与批发客户不能有重复
            f.byParam("(c.OutUPLevel_<>0" + " and c.OutUPLevel_<>1)");
            // CorpType is read with getInt even when it is absent; only the value 5 adds the
            // condition excluding levels 0 and 1 and counts as a filter.
            total++;
        }
        if (headIn.hasValue("CusType_")) {
            // 按客户级别下载
            f.byField("c.CusType_", headIn.getString("CusType_"));
            total++;
        }
        if (headIn.hasValue("InVine_")) {
            // 仅下载已关联上下游企业的客户
            f.byParam("c.VineCorp_ is not null");
            total++;
        }
        if (headIn.hasValue("SalesCode_")) {
            // 下载营业员对应的客户
            f.byParam(String.format("exists(select CusCode_ from %s where CorpNo_='%s' and CusCode_=c.Code_ and SalesCode_='%s')", "CusSales", getCorpNo(),
                    headIn.getString("SalesCode_").replace("\\", "\\\\").replace("'", "''")));
            total++;
        }
        // 仅在没有模糊查询时才按 ObjType_ 过滤
        boolean hasSearchText = !"".equals(headIn.getString("SearchText_").trim());
        if (!hasSearchText) {
            if (headIn.hasValue("ObjType_")) {
                // 等级
                f.byField("c.ObjType_", headIn.getString("ObjType_"));
                total++;
            }
        }
        // A customer passes when one of the user's granted ObjCode_ values is a prefix of its
        // ObjType_; for example, a grant of "01" matches type "0103".
        if (PdmTools.enableUserAccredit(this)) {
            // 只能查询自己所拥有权限的客户代码
            f.byParam(String.format("exists(select * from %s where CorpNo_='%s' and UserCode_='%s' and left(c.ObjType_,length(ObjCode_))=ObjCode_)", "UserAccredit", getCorpNo(), getUserCode()));
        }
        if (headIn.hasValue("CusAreaControl_")) {
            if (headIn.getBoolean("CusAreaControl_")) {
                // 有区域管理权限
                f.byParam("c.CusAreaControl_>0");
            } else {
                // 无区域管理权限
                f.byParam("c.CusAreaControl_=0");
            }
            total++;
        }
        // With no counted filter, the result is limited to 100 rows and the head carries a message
        // explaining the cap.
        if (total == 0) {
            f.setMaximum(100);
            this.dataOut().head().setValue("message", Lang.as("您没有输入任何查询条件，为保障系统性能，只显示前100笔"));
        }
        // The inner select groups by ci.Code_ so each customer appears once, with ARAmount taken
        // from the ARAPamount row of type AS for the current year-month. The c. aliases used by
        // the filters above refer to this outer derived table.
        f.add("select distinct c.* from (");
        f.add("select ci.*,a.EndAmount_ as ARAmount");
        f.add("from %s ci ", "cusinfo");
        f.add("left join %s a on a.CorpNo_=ci.CorpNo_ and ci.Code_=a.ObjCode_ and a.YM_=%s and a.TB_='AS' ",
                "ARAPamount", new Datetime().getYearMonth());
        f.add("where ci.CorpNo_='%s'", this.getCorpNo());

        // 指定帐套使用单独的排序规则
        if ("152025".equals(this.getCorpNo())) {
            // 按档案生成日期降序
            f.add("group by ci.Code_ order by ci.AppDate_ desc,ci.OutUPLevel_,ci.CusType_,ci.Code_");
        } else {
            // 按首列降序，再按单价等级、客户类别、客户代码排序
            f.add("group by ci.Code_ order by 1 desc,ci.OutUPLevel_,ci.CusType_,ci.Code_");
        }
        f.add(") c");

        f.add("left join %s vi on vi.CorpNo_=c.CorpNo_ and vi.CusCode_=c.Code_", "vipcard");
        MysqlQuery cdsTmp = f.open();

        dataOut().fields().add("IsType_");

        if (!hasSearchText) {
            // 等级
            if (headIn.hasValue("ObjType_")) {
                PdmTools.getObjTypeList(this, dataOut(), headIn.getString("ObjType_"), "ShortName_");
            }
        }
        // The rows are copied in two passes: first those whose ShortName_ equals the search text
        // exactly, then all the others, each pass keeping the SQL order. For example, a search for
        // "ABC" returning "ABCD" and then "ABC" outputs "ABC" first.
        if (headIn.hasValue("SearchText_")) {
            String str = headIn.getString("SearchText_");
            // 把简称为检索内容的资料,移到第一条
            cdsTmp.first();
            while (cdsTmp.fetch()) {
                if (cdsTmp.getString("ShortName_").equals(str)) {
                    dataOut().append().current().copyValues(cdsTmp.current());
                }
            }
            // 把剩余的资料, 加入至查询结果
            cdsTmp.first();
            while (cdsTmp.fetch()) {
                if (!cdsTmp.getString("ShortName_").equals(str))
                    dataOut().append().current().copyValues(cdsTmp.current());
            }
        } else {
            cdsTmp.first();
            while (cdsTmp.fetch()) {
                dataOut().append().current().copyValues(cdsTmp.current());
            }
        }

        // Resolves the creator, last editor and salesperson codes of each output row into names
        // through the cached user list.
        dataOut().first();
        while (dataOut().fetch()) {
            String appUser = dataOut().getString("AppUser_");
            dataOut().setValue("AppName", userList.getName(appUser));
            String updateUser = dataOut().getString("UpdateUser_");
            dataOut().setValue("UpdateName", userList.getName(updateUser));

            // 营业员
            String salesCode = dataOut().getString("SalesCode_");
            dataOut().setValue("SalesName_", userList.getName(salesCode));
        }
        // 查询会员卡
        BuildQuery f2 = new BuildQuery(this);
        f2.add("select v.CusCode_,count(v.CusCode_) as CardNum_ from %s v", "vipcard");
        f2.add("inner join %s c on v.CorpNo_=c.CorpNo_ and v.CusCode_=c.Code_ and c.SalesMode_=1", "cusinfo");
        f2.byField("v.CorpNo_", this.getCorpNo());
        f2.byRange("v.Status_", 0, 1);
        f2.setOrderText("group by v.CusCode_ ");
        f2.open();

        DataSet dataOut = dataOut();
        DataSet dataVip = f2.dataSet();
        dataOut.first();
        // Each output row looks up its code in the card counts; customers with no matching cards
        // get no CardNum_ value.
        while (dataOut.fetch()) {
            if (dataVip.locate("CusCode_", dataOut.getString("Code_"))) {
                dataOut.setValue("CardNum_", dataVip.getInt("CardNum_"));
            }
        }
        return true;
    }

    public boolean Append() throws CusNotFindException, DataValidateException, WorkingException, ServiceExecuteException {
        try (Transaction tx = new Transaction(this)) {
            DataRow headIn = this.dataIn().head();
            //检查客户手机号码是否为空
            String mobile = headIn.getString("Mobile_");
            // Only an exactly empty mobile number is rejected; a value made of spaces passes.
            DataValidateException.stopRun(Lang.as("客户手机号码不允许为空！"), "".equals(mobile));

            // The head is adjusted before the delegate runs: SalesMode_ is forced to 1, and Name_
            // defaults to ShortName_ when absent.
            headIn.setValue("SalesMode_", 1);// 销售模式 1-网销 2-货品经销商
            if (!headIn.hasValue("Name_"))
                headIn.setValue("Name_", headIn.getString("ShortName_"));

            TAppCusInfo obj = Application.getBean(this, TAppCusInfo.class);
            obj.init(this, true);
            // A failed delegate returns fail with its message, and the transaction closes without
            // commit.
            if (!obj.Append()) {
                return fail(obj.message());
            }

            DataRow output = obj.dataOut().head();
            dataOut().head().setValue("Code_", output.getString("Code_"));

            String cusName = output.getString("ShortName_");
            // The existing-card check matches the card Name_ against the new customer's
            // ShortName_, not against the customer code.
            EntityOne<VipCardEntity> entityOne = EntityOne.open(this, VipCardEntity.class, where -> {
                        where.eq("Name_", cusName);
                    }
            );

            if (entityOne.isEmpty()) {
                // 自动给客户开卡
                TAppVipCard app = Application.getBean(this, TAppVipCard.class);
                DataRow vipIn = app.dataIn().head();
                vipIn.setValue("CusCode_", output.getString("Code_"));
                vipIn.setValue("Phone_", output.getString("Mobile_"));
                vipIn.setValue("Name_", cusName);
                vipIn.setValue("Status_", 0);            //状态
                vipIn.setValue("Level_", 0);            //等级
                vipIn.setValue("Remark_", Lang.as("随当前客户自动生成"));     //备注
                vipIn.setValue("Tel1_", output.getString("Tel1_"));
                vipIn.setValue("Area1_", output.getString("Area1_"));
                vipIn.setValue("Area2_", output.getString("Area2_"));
                vipIn.setValue("Area3_", output.getString("Area3_"));
                vipIn.setValue("Area4_", output.getString("Area4_"));
                vipIn.setValue("Area5_", output.getString("Area5_"));
                vipIn.setValue("Address_", output.getString("Address_"));
                // 以下为默认值
                vipIn.setValue("DisAcountType_", 0);    //折扣方式

                vipIn.setValue("IntegralRate_", 1);        //积分倍率
                vipIn.setValue("Exchange_", 100);    //赠送积分
                vipIn.setValue("Discount_", 1);            //折扣率
                vipIn.setValue("Default_", false);
                if (!app.Append()) {
                    // Throwing here leaves the transaction uncommitted, so the customer insert and
                    // the card are not committed together.
                    throw new WorkingException(app.message());
                }
            }
            // A single commit covers the customer record and, when one was opened, its VIP card.
            tx.commit();
        }
        return true;
    }

    public boolean Modify() throws CusNotFindException, DataValidateException, WorkingException {
        try (Transaction tx = new Transaction(this)) {
            TAppCusInfo obj = Application.getBean(this, TAppCusInfo.class);
            obj.init(this, true);
            // The delegate's result is returned unchanged; false skips the commit, and the
            // transaction then closes without committing.
            var result = obj.Modify();
            if (result) {
                tx.commit();
            }
            return result;
        }
    }

    public boolean update_CusInfo_Disable() throws DataValidateException, WorkingException {
        try (Transaction tx = new Transaction(this)) {
            TAppCusInfo obj = Application.getBean(this, TAppCusInfo.class);
            obj.init(this, true);
            var result = obj.update_CusInfo_Disable();
            if (result) {
                tx.commit();
            }
            return result;
        }
    }

    public boolean UpdateObjType() throws CusNotFindException, WorkingException {
        try (Transaction tx = new Transaction(this)) {
            TAppCusInfo obj = Application.getBean(this, TAppCusInfo.class);
            obj.init(this, true);
            var result = obj.UpdateObjType();
            if (result) {
                tx.commit();
            }
            return result;
        }
    }

    public boolean update_CusInfo() throws CusNotFindException, DataValidateException {
        TAppCusInfo obj = Application.getBean(this, TAppCusInfo.class);
        obj.init(this, true);
        // Unlike the other write methods, this one runs the delegate without opening a Transaction
        // of its own.
        return obj.update_CusInfo();
    }
}
