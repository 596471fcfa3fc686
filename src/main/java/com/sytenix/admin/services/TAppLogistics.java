/*
 * Maintains each account set's list of logistics companies in LogisticsUsed, filled in from or
 * copied out of the master Logistics table, plus per-company waybill settings in t_o2o_logistics.
 * The public service methods take input from dataIn() (mostly its head row) and use the session's
 * getCorpNo() and getUserCode(). They report results by appending to dataOut() and report errors
 * through fail(). Multi-step writes run inside a Transaction that is committed only at the end, so
 * any early return leaves it uncommitted. Search_MyLogistics and Add_MyLogistics share
 * appendToMyLogistics for copying master rows, and Delete clears both the settings row and the
 * list entry.
 */
package com.sytenix.admin.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;

import com.sytenix.admin.entity.Logisticsused;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.services.cache.UserList;

/**
 * Prototype scope makes Spring create a new instance for every lookup instead of sharing one
 * across callers.
 */
@Component
@Scope("prototype")
public class TAppLogistics extends CustomService {
    /**
     * Used only by Search_Logistics, to turn the UpdateUser_ and AppUser_ codes into display
     * names.
     */
    @Autowired
    private UserList userList;

    /**
     * Adds one company to the current account set's list. FastCode_ and Name_ must be non-empty,
     * and neither may already be used by another company in the same account set.
     */
    public boolean Append() {

        try (Transaction tx = new Transaction(this)) {
            DataRow headIn = this.dataIn().head();

            String tel = headIn.getString("Tel_");  // 电话
            String remark = headIn.getString("Remark_");  // 描述

            //编号、名称不能为空；
            String logisticsCode = headIn.getString("FastCode_");  // 编号
            if ("".equals(logisticsCode)) {
                return this.fail(Lang.as("公司编号不允许为空！"));
            }

            String logisticsName = headIn.getString("Name_");
            if ("".equals(logisticsName)) {
                return this.fail(Lang.as("公司名称不允许为空！"));
            }

            //检查该编号或名称是否已经被设定过
            MysqlQuery cdsTmp = new MysqlQuery(this);
            // Loads every row of the account set once, so both duplicate checks (locate searches
            // the loaded rows) and the insert below work on the same dataset.
            cdsTmp.add("select * from %s where CorpNo_='%s' ", "LogisticsUsed", getCorpNo());
            cdsTmp.open();


            // An empty account set cannot hold duplicates, so the checks are skipped. The code is
            // checked before the name, so if both collide the message reports the code.
            if (!cdsTmp.eof()) {
                if (cdsTmp.locate("FastCode_", logisticsCode)) {
                    return this.fail(String.format(Lang.as("物流公司编号 %s 已经存在！"), logisticsCode));
                }
                if (cdsTmp.locate("Name_", logisticsName)) {
                    return this.fail(String.format(Lang.as("物流公司名称 %s 已经存在！"), logisticsName));
                }
            }

            // The new row is appended to the dataset loaded above, so post inserts it into
            // LogisticsUsed with the columns of select *.
            cdsTmp.append();
            cdsTmp.setValue("CorpNo_", this.getCorpNo());
            cdsTmp.setValue("FastCode_", logisticsCode);
            cdsTmp.setValue("Name_", logisticsName);
            cdsTmp.setValue("Tel_", tel);
            //排序号没传默认使用最大排序号+1
            if (headIn.hasValue("It_")) {
                cdsTmp.setValue("It_", headIn.getInt("It_"));
            } else {
                // getMaxIt runs its own query: if the account set's largest It_ is 7, the new row
                // gets 8.
                cdsTmp.setValue("It_", this.getMaxIt());
            }
            cdsTmp.setValue("Remark_", remark);
            cdsTmp.setValue("Level_", headIn.getInt("Level_"));
            cdsTmp.setValue("UpdateUser_", this.getUserCode());
            cdsTmp.setValue("UpdateDate_", new Datetime());
            cdsTmp.setValue("AppUser_", this.getUserCode());
            cdsTmp.setValue("AppDate_", new Datetime());
            cdsTmp.post();

            // Reached only after the insert has been posted; every fail return above leaves the
            // transaction uncommitted.
            tx.commit();
            return true;
        }
    }

    /**
     * Fills the list of the account set named by CorpNo_ in headIn by copying every row of the
     * master Logistics table. It runs on the caller's handle rather than this service's session,
     * so it can target an account set other than the current one.
     */
    @Description("添加默认物流公司")
    @DataValidate(value = "CorpNo_", name = "帐套")
    public boolean appendDefault(IHandle handle, DataRow headIn) {
        String corpNo = headIn.getString("CorpNo_");

        try (Transaction tx = new Transaction(handle)) {
            // 读出当前帐套是否已经有资料
            BuildQuery f2 = new BuildQuery(handle);
            f2.byField("CorpNo_", corpNo);
            f2.add("select * from %s ", "LogisticsUsed");
            MysqlQuery ds2 = f2.open();
            // Copying happens only when the account set has no rows at all; a list that already
            // has any entry is left as it is, and the method still returns true.
            if (ds2.eof()) {
                MysqlQuery ds = new MysqlQuery(handle);
                ds.add("select * from %s ", "Logistics");
                ds.open();
                while (ds.fetch()) {
                    ds2.append();
                    ds2.setValue("CorpNo_", corpNo);
                    ds2.setValue("FastCode_", ds.getString("Code_"));
                    // It_ follows the position of each row in the master query, so the copied
                    // order matches the fetch order from Logistics.
                    ds2.setValue("It_", ds.recNo());
                    ds2.setValue("Name_", ds.getString("Name_"));
                    ds2.setValue("Tel_", ds.getString("Tel_"));
                    ds2.setValue("Level_", 1);
                    ds2.setValue("Remark_", ds.getString("Remark_"));
                    // The audit user is the account set code with "01" appended, e.g. account set
                    // A1 gives A101.
                    ds2.setValue("UpdateUser_", corpNo + "01");
                    ds2.setValue("UpdateDate_", new Datetime());
                    ds2.setValue("AppUser_", corpNo + "01");
                    ds2.setValue("AppDate_", new Datetime());
                    ds2.post();
                }
            }

            tx.commit();
        }
        return true;
    }

    /**
     * Returns one more than the largest It_ in the current account set, e.g. a maximum of 7 gives
     * 8; Append uses it when no It_ is passed.
     */
    private int getMaxIt() {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select max(It_) as It_ from %s", "LogisticsUsed");
        ds.add("where CorpNo_='%s'", this.getCorpNo());
        ds.open();
        return ds.getInt("It_") + 1;
    }

    /**
     * Updates an existing entry that is found by FastCode_, so the code itself cannot be changed
     * here. Name_ and Tel_ are written only when they differ from the stored value, Remark_ and
     * It_ whenever they are present, and the update user and date on every call.
     */
    public boolean Modify() {
        try (Transaction tx = new Transaction(this)) {
            DataRow headIn = this.dataIn().head();

            String tel = headIn.getString("Tel_");  // 电话
            String remark = headIn.getString("Remark_");  // 描述

            //编号、名称不能为空；
            String logisticsCode = headIn.getString("FastCode_");  // 编号
            if ("".equals(logisticsCode)) {
                return this.fail(Lang.as("公司编号不允许为空！"));
            }

            String logisticsName = headIn.getString("Name_");
            if ("".equals(logisticsName)) {
                return this.fail(Lang.as("公司名称不允许为空！"));
            }

            //检查该编号是否存在
            BuildQuery f = new BuildQuery(this);
            f.byField("CorpNo_", this.getCorpNo());
            f.byField("FastCode_", logisticsCode);
            f.add("select * from %s ", "LogisticsUsed");
            MysqlQuery cdsTmp = f.open();

            // Modify never inserts; an unknown code in this account set fails.
            if (cdsTmp.eof()) {
                return this.fail(String.format(Lang.as("公司编码 %s 不存在！"), logisticsCode));
            }

            cdsTmp.edit();

            if (headIn.hasValue("Name_")) {
                if (!cdsTmp.getString("Name_").equals(headIn.getString("Name_"))) {
                    cdsTmp.setValue("Name_", headIn.getString("Name_"));
                }
            }

            if (headIn.hasValue("Tel_")) {
                if (!cdsTmp.getString("Tel_").equals(headIn.getString("Tel_"))) {
                    cdsTmp.setValue("Tel_", tel);
                }
            }
            if (headIn.hasValue("Remark_")) {
                cdsTmp.setValue("Remark_", remark);
            }
            if (headIn.hasValue("It_")) {
                cdsTmp.setValue("It_", headIn.getInt("It_"));
            }

            cdsTmp.setValue("UpdateUser_", this.getUserCode());
            cdsTmp.setValue("UpdateDate_", new Datetime());
            cdsTmp.post();

            tx.commit();
            return true;
        }
    }

    /**
     * Deletes the waybill settings row first and then the list entry for FastCode_. Each step is
     * skipped when its row is missing, so an unknown code still returns true.
     */
    public boolean Delete() {
        try (Transaction tx = new Transaction(this)) {
            String logisticsCode = this.dataIn().head().getString("FastCode_");  // 编号
            BuildQuery f1 = new BuildQuery(this);
            f1.byField("CorpNo_", this.getCorpNo());
            f1.byField("FastCode_", logisticsCode);
            f1.add("select * from %s ", "t_o2o_logistics");
            MysqlQuery logistics = f1.open();

            if (!logistics.eof()) {
                // delete removes only the current (first) matching row of each query.
                logistics.delete();
            }
            BuildQuery f2 = new BuildQuery(this);
            f2.byField("CorpNo_", this.getCorpNo());
            f2.byField("FastCode_", logisticsCode);
            f2.add("select * from %s ", "LogisticsUsed");
            MysqlQuery cdsTmp = f2.open();

            if (!cdsTmp.eof()) {
                cdsTmp.delete();
            }

            tx.commit();
            return true;
        }
    }

    /**
     * Lists the account set's companies, ordered by It_ and then FastCode_. Name_ and SearchText_
     * go through byLink, and SearchText_ spans four columns. FastCode_ and Level_ must match
     * exactly, and MaxRecord_ caps the row count.
     */
    public boolean Search_Logistics() {
        //查询已设定的所有相关物流公司
        DataRow headIn = this.dataIn().head();
        BuildQuery f = new BuildQuery(this);

        f.byField("CorpNo_", this.getCorpNo());
        if (headIn.hasValue("Name_")) {
            f.byLink(new String[]{"Name_"}, headIn.getString("Name_"));
        }
        if (headIn.hasValue("FastCode_")) {
            f.byField("FastCode_", headIn.getString("FastCode_"));
        }
        if (headIn.hasValue("Level_")) {
            f.byField("Level_", headIn.getInt("Level_"));
        }
        if (headIn.hasValue("MaxRecord_")) {
            f.setMaximum(headIn.getInt("MaxRecord_"));
        }
        if (headIn.hasValue("SearchText_")) {
            f.byLink(new String[]{"Name_", "Tel_", "FastCode_", "Remark_"}, headIn.getString("SearchText_"));
        }
        f.add("select * from %s ", "LogisticsUsed");
        f.setOrderText("order by It_,FastCode_");
        MysqlQuery cdsTmp = f.open();

        // An empty result counts as a failure with the setup hint, even when the filters rather
        // than an empty list caused it.
        if (cdsTmp.eof()) {
            return this.fail(Lang.as("您当前还未设有任何物流公司，请您先在【系统设置->物流公司维护】中设置好相应物流公司！"));
        }

        DataSet dataOut = this.dataOut();
        dataOut.appendDataSet(cdsTmp);

        // Adds UpdateName_ and AppName_ to each output row, resolved from the stored user codes
        // through userList.
        while (dataOut.fetch()) {
            String updateUser = dataOut.getString("UpdateUser_");
            dataOut.setValue("UpdateName_", userList.getName(updateUser));
            String appUser = dataOut.getString("AppUser_");
            dataOut.setValue("AppName_", userList.getName(appUser));
        }
        return true;
    }

    /**
     * Looks up list entries by exact Name_ through the Logisticsused entity. It returns a dataset
     * that carries a message when nothing matches, or the rows and an OK flag otherwise.
     */
    public DataSet searchLogisticsForCheck(IHandle handle, DataRow headIn) {
        String logisticsName = headIn.getString("Name_");
        EntityOne<Logisticsused> entityOne = EntityOne.open(handle, Logisticsused.class,
                ew -> ew.eq("Name_", logisticsName));
        DataSet dataOut = new DataSet();
        if (entityOne.isEmpty()) {
            return dataOut.setMessage(Lang.as("暂无相关物流公司"));
        }
        dataOut.appendDataSet(entityOne.dataSet());
        return dataOut.setOk();
    }

    /**
     * Same listing as Search_Logistics but for a selection dialog: it left-joins the waybill
     * settings, and ifnull turns companies without a settings row into Default_ 0.
     */
    public boolean SearchDialogLogistics() {
        //查询已设定的所有相关物流公司
        DataRow headIn = this.dataIn().head();
        BuildQuery f = new BuildQuery(this);

        f.byField("lu.CorpNo_", this.getCorpNo());
        if (headIn.hasValue("SearchText_")) {
            f.byLink(new String[]{"lu.Name_", "lu.Tel_", "lu.FastCode_", "lu.Remark_"}, headIn.getString("SearchText_"));
        }
        // The join matches on both CorpNo_ and FastCode_, so one account set's settings never
        // attach to another's list.
        f.add("select lu.*,ifnull(ol.Default_,0) as Default_ from %s lu", "LogisticsUsed");
        f.add("left join %s ol on ol.CorpNo_ = lu.CorpNo_ and ol.FastCode_ = lu.FastCode_", "t_o2o_logistics");
        f.setOrderText("order by lu.It_,lu.FastCode_");
        MysqlQuery cdsTmp = f.open();

        if (cdsTmp.eof()) {
            return this.fail(Lang.as("您当前还未设有任何物流公司，请您先在【系统设置->物流公司维护】中设置好相应物流公司！"));
        }

        this.dataOut().appendDataSet(cdsTmp);
        return true;
    }

    /**
     * Returns the master Logistics rows this account set has not added yet; the not-exists
     * subquery matches l.Code_ against the list's FastCode_.
     */
    public boolean Search_Logistics1() {
        boolean Result = false;
        BuildQuery f = new BuildQuery(this);

        f.byParam(String.format("not exists(select * from %s where CorpNo_='%s' and l.Code_=FastCode_)",
                "LogisticsUsed", this.getCorpNo()));

        f.add("select * from %s l", "Logistics");
        MysqlQuery cdsTmp = f.open();

        // Fails both when the master table is empty and when every master company is already in
        // the list.
        if (cdsTmp.eof()) {
            return this.fail(Lang.as("该物流公司不存在，请确认！"));
        }
        this.dataOut().appendDataSet(cdsTmp);
        Result = true;

        return Result;
    }

    /**
     * Returns the account set's companies with master details. If the first query yields nothing,
     * it copies every Level_=1 master row into the list and queries again.
     */
    public boolean Search_MyLogistics() {
        //查询已设定的相关物流公司详细情况
        this.Search_MyLogistics_Detail();

        //如没有资料，则读出总表的资料
        if (this.dataOut().eof()) {
            BuildQuery f = new BuildQuery(this);
            f.byParam("Level_=1 ");
            f.add("select * from %s ", "Logistics");
            f.open();
            f.dataSet().first();
            while (!f.dataSet().eof()) {
                this.appendToMyLogistics(f.dataSet().current());
                f.dataSet().next();
            }
            this.Search_MyLogistics_Detail();
        }
        return true;
    }

    /**
     * Removes a single list entry; unlike Delete, it leaves any t_o2o_logistics settings row for
     * the code in place.
     */
    public boolean Delete_MyLogistics() {
        //删除已设定的物流公司
        String fastCode = this.dataIn().head().getString("FastCode_");
        if ("".equals(fastCode)) {
            return this.fail(Lang.as("错误的调用方式，物流公司不允许为空！"));
        }

        BuildQuery f = new BuildQuery(this);

        f.byField("CorpNo_", this.getCorpNo());
        f.byField("FastCode_", fastCode);
        f.add("select * from %s ", "LogisticsUsed");
        f.open();

        if (!f.dataSet().eof()) {
            f.dataSet().delete();
            return true;
        }

        return this.fail(Lang.as("该物流公司不存在，不允许删除操作，请确认！"));
    }


    /**
     * Adds the master company named by Code_ in each input row, not just the head. The loop stops
     * at the first empty or unknown code, and rows handled before it have already been posted.
     */
    public boolean Add_MyLogistics() {
        //加入我的物流
        for (this.dataIn().first(); !this.dataIn().eof(); this.dataIn().next()) {
            String Code = this.dataIn().getString("Code_");

            if ("".equals(Code)) {
                return this.fail(Lang.as("错误调用方式：物流公司不允许为空！"));
            }

            BuildQuery f = new BuildQuery(this);

            f.byField("Code_", Code);
            f.add("select * from %s ", "Logistics");
            f.open();

            if (f.dataSet().eof()) {
                return this.fail(Lang.as("很遗憾，物流公司总表不存在该记录，请确认！"));
            }

            this.appendToMyLogistics(f.dataSet().current());
        }
        return true;
    }

    /**
     * Copies one master row into the current account set's list unless that FastCode_ is already
     * there, so repeated calls for the same code add nothing.
     */
    private void appendToMyLogistics(DataRow logistics) {
        String ACode = logistics.getString("Code_");
        // 建立后续查询可定位的cds
        BuildQuery f = new BuildQuery(this);

        // The whole list is reloaded on each call so that locate can see entries posted by earlier
        // calls in the same loop.
        f.byField("CorpNo_", this.getCorpNo());
        f.add("select CorpNo_,FastCode_,It_,Name_,Tel_,Level_,AppDate_,AppUser_ from %s ", "LogisticsUsed");
        f.open();
        if (!f.dataSet().locate("FastCode_", ACode)) {
            f.dataSet().append();
            f.dataSet().setValue("CorpNo_", this.getCorpNo());
            f.dataSet().setValue("FastCode_", ACode);
            // size() already counts the appended row, so with 3 existing entries the new one gets
            // It_ 4.
            f.dataSet().setValue("It_", f.dataSet().size());
            f.dataSet().setValue("Name_", logistics.getString("Name_"));
            f.dataSet().setValue("Tel_", logistics.getString("Tel_"));
            f.dataSet().setValue("Level_", 1);
            f.dataSet().setValue("AppDate_", new Datetime());
            f.dataSet().setValue("AppUser_", this.getUserCode());
            f.dataSet().post();
        }
    }

    /**
     * Joins the list with the master table, so only entries whose FastCode_ exists in Logistics
     * are returned. Name, remark and phone come from the master row, and It_ comes from the list.
     * The rows are appended to dataOut, so each call adds to what is already there.
     */
    private void Search_MyLogistics_Detail() {
        //内部调用，查询已设定的物流公司详细情况
        DataRow headIn = this.dataIn().head();
        BuildQuery f = new BuildQuery(this);
        if (headIn.hasValue("Name_")) {
            f.byField("l.Name_", headIn.getString("Name_"));
        }
        if (headIn.hasValue("Code_")) {
            // The input key is Code_, but it filters the list's FastCode_ column.
            f.byField("FastCode_", headIn.getString("Code_"));
        }
        if (headIn.hasValue("SearchText_")) {
            // The search covers the master name, phone and remark plus the code.
            f.byLink(new String[]{"l.Name_", "l.Tel_", "Code_", "l.Remark_"}, headIn.getString("SearchText_"));
        }
        if (headIn.hasValue("MaxRecord_")) {
            f.setMaximum(headIn.getInt("MaxRecord_"));
        }
        f.byField("lu.CorpNo_", this.getCorpNo());
        f.add("select l.Code_,l.Name_,l.Remark_,l.Tel_,lu.It_ from %s lu ", "LogisticsUsed");
        f.add("inner join %s l on lu.FastCode_=l.Code_", "Logistics");
        f.setOrderText("order by It_");
        f.open();
        this.dataOut().appendDataSet(f.dataSet());
    }

    /**
     * Sets It_ on one list entry found by Code_ in the current account set, failing when the code
     * is empty or not in the list.
     */
    public boolean Modify_MyLogistics_It() {
        //修改已设定物流公司的排序号
        int It = this.dataIn().head().getInt("It_");
        String Code = this.dataIn().head().getString("Code_");

        if ("".equals(Code)) {
            return this.fail(Lang.as("错误的调用方式：物流公司不允许为空！"));
        }

        BuildQuery f = new BuildQuery(this);

        f.byField("CorpNo_", this.getCorpNo());
        f.byField("FastCode_", Code);
        f.add("select * from %s ", "LogisticsUsed");
        f.open();

        if (f.dataSet().eof()) {
            return this.fail(Lang.as("传入的物流公司不存在，请确认！"));
        }
        f.dataSet().edit();
        f.dataSet().setValue("It_", It);
        f.dataSet().post();
        return true;
    }

    /**
     * Returns one list entry with its waybill settings for editing. The left join leaves the
     * settings columns null when no settings row exists yet.
     */
    public boolean logisticsDownload() {
        DataRow headIn = this.dataIn().head();

        BuildQuery f = new BuildQuery(this);
        f.byField("lu.CorpNo_", this.getCorpNo());
        f.byField("lu.FastCode_", headIn.getString("FastCode_"));
        // The list's code is aliased as FastCode because ol.* also brings a FastCode_ column that
        // is null when there is no settings row; logisticsModify reads the same FastCode key back.
        f.add("select lu.FastCode_ as FastCode,lu.Name_,ol.* from %s lu", "LogisticsUsed");
        f.add("left join %s ol on lu.CorpNo_=ol.CorpNo_ and lu.FastCode_=ol.FastCode_", "t_o2o_logistics");
        f.setOrderText("order by FastCode_");
        MysqlQuery cdsTmp = f.open();

        if (cdsTmp.eof()) {
            return this.fail(Lang.as("您当前还未设有任何物流公司，请您先在【系统设置->物流公司维护】中设置好相应物流公司！"));
        }

        this.dataOut().appendDataSet(cdsTmp);
        return true;
    }

    /**
     * Validates the sender, area and template fields, then inserts or updates the t_o2o_logistics
     * row for this account set and FastCode. A missing FastCode goes through fail, while the other
     * checks throw DataValidateException out of the try block before any commit.
     */
    public boolean logisticsModify() throws DataValidateException {
        try (Transaction tx = new Transaction(this)) {
            DataRow headIn = this.dataIn().head();

            if (!headIn.hasValue("FastCode")) {
                return this.fail(Lang.as("公司编号不允许为空！"));
            }

            // stopRun stops with its message when the second argument is true.
            DataValidateException.stopRun(Lang.as("快递公司编码不允许为空！"), !headIn.hasValue("LogisticsCode_"));
            DataValidateException.stopRun(Lang.as("发货人名称不允许为空！"), !headIn.hasValue("UserName_"));
            DataValidateException.stopRun(Lang.as("发货人手机号不允许为空！"), !headIn.hasValue("Mobile_"));
            DataValidateException.stopRun(Lang.as("发货详细地址不允许为空！"), !headIn.hasValue("Address_"));

            String area1 = headIn.getString("Area1_").trim();
            // Empty values and the placeholder texts "请选择" and "(无)" are all rejected; the
            // placeholders are passed through Lang.as, so their translated forms are rejected too.
            DataValidateException.stopRun(Lang.as("省份信息不允许为空！"), "".equals(area1) || Lang.as("请选择").equals(area1) || Lang.as("(无)").equals(area1));

            String area2 = headIn.getString("Area2_").trim();
            DataValidateException.stopRun(Lang.as("城市信息不允许为空！"), "".equals(area2) || Lang.as("请选择").equals(area2) || Lang.as("(无)").equals(area2));

            String area3 = headIn.getString("Area3_").trim();
            //帐套173015不校验区县
            if (!"173015".equals(this.getCorpNo())) {
                DataValidateException.stopRun(Lang.as("县区信息不允许为空！"), "".equals(area3) || Lang.as("请选择").equals(area3) || Lang.as("(无)").equals(area3));
            }

            DataValidateException.stopRun(Lang.as("电子面单打印模板不允许为空！"), !headIn.hasValue("TemplateUrl_"));
            String standardTemplateUrl = headIn.getString("TemplateUrl_");
            String customTemplateUrl = headIn.getString("CustomTemplateUrl_");

            String fastCode = headIn.getString("FastCode");
            int isDefault = headIn.getInt("Default_");

            // Before this row is saved as the default, Default_ is cleared on the first existing
            // row that has Default_=1. With at most one earlier default, this leaves a single
            // default per account set.
            if (isDefault == 1) {
                MysqlQuery cdsTmp1 = new MysqlQuery(this);
                cdsTmp1.add("select * from %s", "t_o2o_logistics");
                cdsTmp1.add("where CorpNo_='%s' and Default_=1", this.getCorpNo(), fastCode);
                cdsTmp1.open();
                if (!cdsTmp1.eof()) {
                    cdsTmp1.edit();
                    cdsTmp1.setValue("Default_", 0);
                    cdsTmp1.post();
                }
            }
            BuildQuery f0 = new BuildQuery(this);
            f0.byField("CorpNo_", this.getCorpNo());
            f0.byField("FastCode_", fastCode);
            f0.add("select * from %s", "t_o2o_logistics");
            MysqlQuery cdsTmp0 = f0.open();
            // A new row gets CorpNo_ and the creation stamps only on insert; an existing row keeps
            // its original AppUser_ and AppDate_.
            if (cdsTmp0.eof()) {
                cdsTmp0.append();

                cdsTmp0.setValue("CorpNo_", this.getCorpNo());
                cdsTmp0.setValue("AppUser_", this.getUserCode());
                cdsTmp0.setValue("AppDate_", new Datetime());
            } else {
                cdsTmp0.edit();
            }
            // All the fields below are overwritten from the input, including optional ones the
            // caller did not send.
            cdsTmp0.setValue("FastCode_", fastCode);
            cdsTmp0.setValue("LogisticsCode_", headIn.getString("LogisticsCode_"));
            cdsTmp0.setValue("CustomerName_", headIn.getString("CustomerName_"));
            cdsTmp0.setValue("CustomerPwd_", headIn.getString("CustomerPwd_"));
            cdsTmp0.setValue("MonthCode_", headIn.getString("MonthCode_"));
            cdsTmp0.setValue("SendSite_", headIn.getString("SendSite_"));
            cdsTmp0.setValue("Company_", headIn.getString("Company_"));
            cdsTmp0.setValue("UserName_", headIn.getString("UserName_"));
            cdsTmp0.setValue("Mobile_", headIn.getString("Mobile_"));
            cdsTmp0.setValue("Area1_", area1);
            cdsTmp0.setValue("Area2_", area2);
            cdsTmp0.setValue("Area3_", area3);
            cdsTmp0.setValue("Address_", headIn.getString("Address_"));
            cdsTmp0.setValue("TemplateUrl_", standardTemplateUrl);
            cdsTmp0.setValue("CustomTemplateUrl_", customTemplateUrl);
            cdsTmp0.setValue("Remark_", headIn.getString("Remark_"));
            cdsTmp0.setValue("Status_", headIn.getInt("Status_"));
            // Written from the input whether it is 0 or 1, so saving with 0 also clears an
            // existing default.
            cdsTmp0.setValue("Default_", headIn.getInt("Default_"));

            cdsTmp0.setValue("SFType_", headIn.getString("SFType_"));
            cdsTmp0.setValue("Insure_", headIn.getString("Insure_"));
            cdsTmp0.setValue("Packaging_", headIn.getBoolean("Packaging_"));
            cdsTmp0.setValue("Overweight_", headIn.getBoolean("Overweight_"));
            cdsTmp0.setValue("KeepFresh_", headIn.getBoolean("KeepFresh_"));

            cdsTmp0.setValue("PrintName_", headIn.getString("PrintName_"));
            cdsTmp0.setValue("InvoicePrintName_", headIn.getString("InvoicePrintName_"));

            cdsTmp0.setValue("UpdateUser_", this.getUserCode());
            cdsTmp0.setValue("UpdateDate_", new Datetime());

            // Inserts or updates depending on whether append or edit was called above.
            cdsTmp0.post();

            // Committing here makes the default reset and this save take effect together.
            tx.commit();
            return true;
        }
    }
}
