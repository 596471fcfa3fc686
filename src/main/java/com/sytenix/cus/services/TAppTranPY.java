/*
 * Manages price-adjustment notices. Each notice has a header in TranP1H and lines in TranP1B, and
 * every query is scoped to the caller's CorpNo_. append builds a notice from PriceChange rows in a
 * date range, keeping only the latest change per part and writing one line per price kind whose
 * old and new values differ. search and download read notices back and add user and customer
 * display names. modify edits a draft's header and lines. update_status moves a notice between
 * draft (0), effective (1) and void (-1); making it effective notifies linked downstream
 * companies. The methods that write run inside one Transaction and commit only at their end.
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
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.ui.core.UrlRecord;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.HistoryLevel;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.utils.BuildTBNo;
import site.diteng.common.admin.utils.UserTool;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.my.queue.data.MessageQueue;

/**
 * Prototype scope makes Spring hand out a new instance on each lookup, so no per-request state on
 * this service is shared between callers.
 */
@Component
@Scope("prototype")
public class TAppTranPY extends CustomService {

    /**
     * Cache that maps a user code to a display name; search and download use it to fill AppName_
     * and UpdateName_.
     */
    @Autowired
    private UserList userList;

    /**
     * 取得调价通知单主档数据
     *
     * @return true
     */
    public boolean search() {
        DataRow dataIn = this.dataIn().head();
        DataSet dataOut = this.dataOut();

        {// 构建查询命令
            // Filters are added only for the keys present in the request head. The corp filter is
            // always applied, so one company never sees another's notices.
            BuildQuery f = new BuildQuery(this);
            f.byField("CorpNo_", this.getCorpNo());
            // Only TBDate_From is checked for presence; TBDate_To is read as given and used as the
            // upper bound.
            if (dataIn.hasValue("TBDate_From")) {
                f.byBetween("TBDate_", dataIn.getString("TBDate_From"),
                        dataIn.getString("TBDate_To"));
            }
            if (dataIn.hasValue("Status_"))
                f.byField("Status_", dataIn.getInt("Status_"));
            if (dataIn.hasValue("TBNo_"))
                f.byField("TBNo_", dataIn.getString("TBNo_"));
            if (dataIn.hasValue("SearchText_"))
                f.byLink(new String[]{"Remark_"}, dataIn.getString("SearchText_"));
            // The filters collected above become the WHERE clause of this select when open runs.
            f.add("select * from %s ", "TranP1H");
            f.open();

            // 查询主档数据
            MysqlQuery ds = f.dataSet();
            dataOut.appendDataSet(ds);
        }

        // 追加出申请人、处理人姓名
        dataOut.first();
        // The customer cache is built once before the loop, so each row's short-name lookup goes
        // through it rather than a separate query per row.
        BatchCache<CusInfoEntity> cusList = EntityQuery.findBatch(this, CusInfoEntity.class);
        // For each header row, fills in the applicant name, updater name and customer short name.
        // getOrDefault falls back to the raw CusCode_ when no customer entity matches.
        while (dataOut.fetch()) {
            String appUser = dataOut.getString("AppUser_");
            dataOut.setValue("AppName_", userList.getName(appUser));

            String updateUser = dataOut.getString("UpdateUser_");
            dataOut.setValue("UpdateName_", userList.getName(updateUser));

            String cusCode = dataOut.getString("CusCode_");
            dataOut.setValue("CusName_", cusList.getOrDefault(CusInfoEntity::getShortName_, cusCode));
        }

        return true;
    }

    /**
     * Builds a new draft notice from price changes between dateFrom and dateTo. The PriceChange
     * rows are first reduced into dataOut, then the header is written, then one TranP1B line per
     * changed price kind. If nothing changed, the header is removed and the call fails.
     */
    public boolean append() throws DataValidateException {
        try (Transaction tx = new Transaction(this)) {
            DataRow dataIn = this.dataIn().head();
            DataSet dataOut = this.dataOut();

            // 生成单号
            String tbNo = BuildTBNo.CreateOfTB(this, TBType.PY);
            // 历史区间, 验证数据是否有效果
            String dateFrom = dataIn.getString("dateFrom");
            String dateTo = dataIn.getString("dateTo");

            MysqlQuery cdsTranH = new MysqlQuery(this);
            MysqlQuery cdsTranB = new MysqlQuery(this);
            MysqlQuery cdsPrice = new MysqlQuery(this);
            // 打开价格表，找出所有变价商品信息
            this.openPrice(cdsPrice, dateFrom, dateTo);
            String err = String.format(Lang.as("当前日期范围内没有价格的数据，无法生成通知单！"), dateFrom, dateTo);
            // Fails before any header is written when the range holds no price-change rows.
            DataValidateException.stopRun(err, cdsPrice.eof());

            // 写商品信息
            cdsPrice.first();
            // Reduces the PriceChange rows to one row per PartCode_. Because openPrice sorts by
            // PartCode_ then UpdateDate_, a later row for the same part normally has an equal or
            // later time. Example: part A changed at 09:00 and again at 15:00; the 09:00 row is
            // appended first, then the 15:00 row finds it, the comparison gives a negative result,
            // and the 15:00 row replaces it. Rows with identical timestamps keep the first one.
            while (cdsPrice.fetch()) {
                if (dataOut.locate("PartCode_", cdsPrice.getString("PartCode_"))) {
                    // 发现重复数据，例如一天内修改了两次价格，保留最后更新的价格
                    int result = dataOut.getDatetime("UpdateDate_").compareTo(cdsPrice.getDatetime("UpdateDate_"));
                    if (result < 0) {
                        dataOut.delete();
                        dataOut.append();
                        dataOut.copyRecord(cdsPrice.current());
                        dataOut.post();
                    }
                } else {
                    dataOut.append();
                    dataOut.copyRecord(cdsPrice.current());
                    dataOut.post();
                }
            }

            // 生成调付通知单主单
            this.createTranPY(cdsTranH, cdsTranB, tbNo);

            // 生成调付通知单身单
            dataOut.first();
            // Each surviving part can yield up to four lines, one per price kind (0 purchase, 1
            // wholesale, 2 retail, 3 tag price). A line is written only when that kind's old and
            // new prices differ.
            while (dataOut.fetch()) {
                if (dataOut.getDouble("OldInUP_") != dataOut.getDouble("NewInUP_")) {
                    cdsTranB.append();
                    cdsTranB.setValue("CorpNo_", this.getCorpNo());
                    cdsTranB.setValue("TBNo_", tbNo);
                    // It_ takes the record number of the row just appended, so lines are numbered
                    // 1, 2, 3 across the whole notice. Example: a part whose purchase and retail
                    // prices changed, followed by a part whose tag price changed, gives It_ 1, 2
                    // and 3.
                    cdsTranB.setValue("It_", cdsTranB.recNo());
                    cdsTranB.setValue("PartCode_", dataOut.getString("PartCode_"));
                    cdsTranB.setValue("PriceType_", 0); // 进货单价
                    cdsTranB.setValue("OldPrice_", dataOut.getDouble("OldInUP_"));
                    cdsTranB.setValue("NewPrice_", dataOut.getDouble("NewInUP_"));
                    cdsTranB.setValue("Remark_", dataOut.getString("Remark_"));
                    cdsTranB.setValue("UpdateKey_", Utils.newGuid());
                    cdsTranB.post();
                }

                if (dataOut.getDouble("OldOutUP_") != dataOut.getDouble("NewOutUP_")) {
                    cdsTranB.append();
                    cdsTranB.setValue("CorpNo_", this.getCorpNo());
                    cdsTranB.setValue("TBNo_", tbNo);
                    cdsTranB.setValue("It_", cdsTranB.recNo());
                    cdsTranB.setValue("PartCode_", dataOut.getString("PartCode_"));
                    cdsTranB.setValue("PriceType_", 1); // 批发单价
                    cdsTranB.setValue("OldPrice_", dataOut.getDouble("OldOutUP_"));
                    cdsTranB.setValue("NewPrice_", dataOut.getDouble("NewOutUP_"));
                    cdsTranB.setValue("Remark_", dataOut.getString("Remark_"));
                    cdsTranB.setValue("UpdateKey_", Utils.newGuid());
                    cdsTranB.post();
                }

                if (dataOut.getDouble("OldOutUP2_") != dataOut.getDouble("NewOutUP2_")) {
                    cdsTranB.append();
                    cdsTranB.setValue("CorpNo_", this.getCorpNo());
                    cdsTranB.setValue("TBNo_", tbNo);
                    cdsTranB.setValue("It_", cdsTranB.recNo());
                    cdsTranB.setValue("PartCode_", dataOut.getString("PartCode_"));
                    cdsTranB.setValue("PriceType_", 2); // 零售单价
                    cdsTranB.setValue("OldPrice_", dataOut.getDouble("OldOutUP2_"));
                    cdsTranB.setValue("NewPrice_", dataOut.getDouble("NewOutUP2_"));
                    cdsTranB.setValue("Remark_", dataOut.getString("Remark_"));
                    cdsTranB.setValue("UpdateKey_", Utils.newGuid());
                    cdsTranB.post();
                }

                if (dataOut.getDouble("OldListUP_") != dataOut.getDouble("NewListUP_")) {
                    cdsTranB.append();
                    cdsTranB.setValue("CorpNo_", this.getCorpNo());
                    cdsTranB.setValue("TBNo_", tbNo);
                    cdsTranB.setValue("It_", cdsTranB.recNo());
                    cdsTranB.setValue("PartCode_", dataOut.getString("PartCode_"));
                    cdsTranB.setValue("PriceType_", 3); // 吊牌价
                    cdsTranB.setValue("OldPrice_", dataOut.getDouble("OldListUP_"));
                    cdsTranB.setValue("NewPrice_", dataOut.getDouble("NewListUP_"));
                    cdsTranB.setValue("Remark_", dataOut.getString("Remark_"));
                    cdsTranB.setValue("UpdateKey_", Utils.newGuid());
                    cdsTranB.post();
                }
            }

            // 如果通知单身单为空，则删除通知单，并提示无数据
            if (cdsTranB.eof()) {
                this.deleteInvalid(tbNo);
                DataValidateException.stopRun(err, true);
            }

            // 成功生成调价通知单
            dataOut.head().setValue("TBNo_", tbNo); // 回传单据编号

            // Header and lines become visible only here. An exception earlier leaves commit
            // unreached.
            tx.commit();
            return true;
        }
    }

    /**
     * 删除无效调价通知单
     *
     * @param tbNo
     * @throws DataValidateException
     */
    private void deleteInvalid(String tbNo) throws DataValidateException {
        // Reopens the header row just created inside the current transaction. Stopping when it is
        // missing keeps delete from running on an empty query.
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "TranP1H", this.getCorpNo(), tbNo);
        ds.open();
        DataValidateException.stopRun(String.format(Lang.as("单号 %s 数据为空，生成失败！"), tbNo), ds.eof());
        ds.delete();
    }

    /**
     * 生成调付通知单主单
     *
     * @param cdsTranH
     * @param cdsTranB
     * @param tbNo
     */
    private void createTranPY(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo) {
        // Header query for the new notice: status starts at 0 (draft), and the caller is recorded
        // as both applicant and last updater.
        cdsTranH.add("select * from %s where CorpNo_= %s", "TranP1H", this.getCorpNo());
        // A maximum of zero rows opens the table structure without loading existing notices, so
        // the append starts from an empty set.
        cdsTranH.setMaximum(0);
        cdsTranH.open();
        cdsTranH.append();
        cdsTranH.setValue("CorpNo_", this.getCorpNo());
        cdsTranH.setValue("TB_", TBType.PY.name());
        cdsTranH.setValue("TBNo_", tbNo);
        cdsTranH.setValue("TBDate_", new FastDate().getDate());
        cdsTranH.setValue("Status_", 0);
        cdsTranH.setValue("UpdateUser_", this.getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.setValue("AppUser_", this.getUserCode());
        cdsTranH.setValue("AppDate_", new Datetime());
        cdsTranH.setValue("UpdateKey_", Utils.newGuid());
        cdsTranH.post();

        // Opens TranP1B the same way, empty, so append can add lines to it and read their record
        // numbers for It_.
        cdsTranB.add("select * from %s", "TranP1B");
        cdsTranB.setMaximum(0);
        cdsTranB.open();
    }

    /**
     * Loads this corp's price-change rows whose UpdateDate_ falls within dateFrom to dateTo, both
     * ends included by BETWEEN.
     */
    private void openPrice(MysqlQuery cdsPrice, String dateFrom, String dateTo) {
        cdsPrice.add("select * from %s ", "PriceChange");
        cdsPrice.add("where CorpNo_ = '%s'", this.getCorpNo());
        cdsPrice.add("and UpdateDate_ between '%s' and '%s' ", dateFrom, dateTo);
        // The order by part and then update time is what the de-duplication loop in append relies
        // on to keep the latest change.
        cdsPrice.add("order by PartCode_, UpdateDate_");
        cdsPrice.open();
    }

    /**
     * 查询通知单身单数据
     *
     * @return true
     * @throws DataValidateException
     */
    public boolean download() throws DataValidateException {
        // Returns one notice: the header goes into the output head and the lines become the output
        // rows.
        String tbNo = this.dataIn().head().getString("TBNo_");
        // Rejects an empty TBNo_ before any query is opened.
        DataValidateException.stopRun(Lang.as("调价单号不允许为空！"), "", tbNo);

        DataSet dataOut = this.dataOut();
        DataRow headOut = dataOut.head();

        MysqlQuery cdsTranH = new MysqlQuery(this);
        MysqlQuery cdsTranB = new MysqlQuery(this);

        // 打开数据表
        this.openDetail(cdsTranH, cdsTranB, tbNo);

        // 复制主档数据
        headOut.copyValues(cdsTranH.current());

        // 补充出人员姓名
        String appUser = headOut.getString("AppUser_");
        headOut.setValue("AppName_", userList.getName(appUser));

        String updateUser = headOut.getString("UpdateUser_");
        headOut.setValue("UpdateName_", userList.getName(updateUser));

        // As in search, an unknown CusCode_ falls back to the code itself as CusName_.
        BatchCache<CusInfoEntity> cusList = EntityQuery.findBatch(this, CusInfoEntity.class);
        String cusCode = headOut.getString("CusCode_");
        headOut.setValue("CusName_", cusList.getOrDefault(CusInfoEntity::getShortName_, cusCode));

        // 复制身档数据
        dataOut.appendDataSet(cdsTranB);

        return true;
    }

    /**
     * Shared loader for download and the status changes. It fails when the header does not exist
     * and leaves cdsTranH positioned on that header for edit.
     */
    private void openDetail(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo) throws DataValidateException {
        String corpNo = this.getCorpNo();

        // Clearing first drops any SQL already added, so a query object passed in can be reused
        // without its text accumulating.
        cdsTranH.clear();
        cdsTranH.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "TranP1H", corpNo, tbNo);
        cdsTranH.open();
        DataValidateException.stopRun(String.format(Lang.as("传入的调价通知单号 %s 不存在！"), tbNo), cdsTranH.eof());

        cdsTranB.clear();
        cdsTranB.add("select * from %s pb ", "TranP1B");
        // The inner join with PartInfo means lines whose PartCode_ has no PartInfo row for the
        // same corp are not returned. It also adds the part columns to each line.
        cdsTranB.add("inner join %s pi on pi.CorpNo_=pb.CorpNo_ and pi.Code_=pb.PartCode_", "PartInfo");
        cdsTranB.add("where pb.CorpNo_='%s' and pb.TBNo_='%s'", corpNo, tbNo);
        cdsTranB.open();
    }

    /**
     * Saves edits to a draft notice. The request head carries TBNo_, TBDate_ and Remark_ for the
     * header, and the request rows carry the full intended line list keyed by It_.
     */
    public boolean modify() throws DataValidateException {
        try (Transaction tx = new Transaction(this)) {
            MysqlQuery cdsTranH = new MysqlQuery(this);
            MysqlQuery cdsTranB = new MysqlQuery(this);

            DataSet dataIn = this.dataIn();
            DataRow headIn = dataIn.head();
            // A request that itself claims Final_ is refused before the notice is loaded.
            DataValidateException.stopRun(Lang.as("调用错误，不能保存已生效的数据！"), headIn.getBoolean("Final_"));
            String tbNo = headIn.getString("TBNo_");
            DataValidateException.stopRun(Lang.as("单据编号不允许为空！"), "", tbNo);
            String corpNo = this.getCorpNo();

            // 打开主档数据
            cdsTranH.add("select * from %s where CorpNo_=N'%s' and TBNo_='%s'", "TranP1H", corpNo, tbNo);
            cdsTranH.open();
            DataValidateException.stopRun(String.format(Lang.as("传入的调价通知单号 %s 不存在！"), tbNo), cdsTranH.eof());
            // Only notices not yet effective (Status_ other than 1) can be edited; void notices
            // pass this check.
            DataValidateException.stopRun(Lang.as("已确认单据不允许修改！"), cdsTranH.getInt("Status_") == 1);

            // 保存主档信息
            cdsTranH.edit();
            cdsTranH.setValue("TBDate_", headIn.getString("TBDate_")); // 通知日期
            cdsTranH.setValue("Remark_", headIn.getString("Remark_")); // 调价摘要
            cdsTranH.setValue("UpdateUser_", this.getUserCode());
            cdsTranH.setValue("UpdateDate_", new Datetime());
            cdsTranH.setValue("UpdateKey_", Utils.newGuid());
            cdsTranH.post();

            // 打开身档表
            cdsTranB.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "TranP1B", corpNo, tbNo);
            cdsTranB.open();

            // 删除无效记录
            while (cdsTranB.fetch()) {
                if (!dataIn.locate("It_", cdsTranB.getInt("It_")))
                    cdsTranB.delete();
            }

            // 保存身档记录
            dataIn.first();
            int it = 0;
            // Existing lines matched by It_ are kept and only their Remark_ and UpdateKey_ change.
            // Lines with a new It_ are created with the part, price kind and prices taken from the
            // request.
            while (dataIn.fetch()) {
                it = dataIn.getInt("It_");
                if (cdsTranB.locate("It_", it)) {
                    cdsTranB.edit();
                } else {
                    cdsTranB.append();
                    cdsTranB.setValue("CorpNo_", corpNo);
                    cdsTranB.setValue("TBNo_", tbNo);
                    cdsTranB.setValue("It_", it);
                    cdsTranB.setValue("PartCode_", dataIn.getString("PartCode_"));
                    cdsTranB.setValue("PriceType_", dataIn.getInt("PriceType_"));
                    cdsTranB.setValue("OldPrice_", dataIn.getDouble("OldPrice_"));
                    cdsTranB.setValue("NewPrice_", dataIn.getDouble("NewPrice_"));
                }
                cdsTranB.setValue("Remark_", dataIn.getString("Remark_"));
                cdsTranB.setValue("UpdateKey_", Utils.newGuid());
                cdsTranB.post();
            }

            // 回传修改后的数据
            DataSet dataOut = this.dataOut();
            dataOut.head().copyValues(cdsTranH.current());
            dataOut.appendDataSet(cdsTranB);

            tx.commit();
        }
        return true;
    }

    /**
     * 更新通知单状态
     * <p>
     * 等批申请状态：0 = 建单，1 = 生效，-1 = 作废
     *
     * @return true/false
     */
    public boolean update_status() throws DataValidateException, WorkingException {
        // Dispatches on the requested Status_: -1 voids, 0 reverts to draft, 1 makes effective.
        // Any other value throws WorkingException.
        try (Transaction tx = new Transaction(this)) {
            MysqlQuery cdsTranH = new MysqlQuery(this);
            MysqlQuery cdsTranB = new MysqlQuery(this);

            DataRow dataIn = this.dataIn().head();
            int status = dataIn.getInt("Status_");
            String tbNo = dataIn.getString("TBNo_");
            boolean result;
            switch (status) {
                case -1: // 作废
                    result = this.udate_status_3(cdsTranH, cdsTranB, tbNo);
                    break;
                case 0: // 撤消
                    result = this.udate_status_0(cdsTranH, cdsTranB, tbNo);
                    break;
                case 1: // 生效
                    result = this.udate_status_1(cdsTranH, cdsTranB, tbNo);
                    break;
                default:
                    throw new WorkingException(Lang.as("错误的调用方式，") + "NewStatus = " + Utils.intToStr(status));
            }
            // Each helper returns true or throws, so in practice commit runs whenever no exception
            // occurred.
            if (result) {
                tx.commit();
            }
            return result;
        }
    }

    /**
     * 撤消单据
     *
     * @param cdsTranH 主档
     * @param cdsTranB 身档
     * @param tbNo     单号
     * @return true
     */
    private boolean udate_status_0(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo) throws DataValidateException {
        // Sets Status_ back to 0 and clears Final_. Only the notice's existence is checked, not
        // its current status, and a one-year history entry records who did it.
        this.openDetail(cdsTranH, cdsTranB, tbNo);

        cdsTranH.edit();
        cdsTranH.setValue("Status_", 0);
        cdsTranH.setValue("Final_", false);
        cdsTranH.setValue("UpdateUser_", this.getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.post();

        String tempStr = String.format(Lang.as("%s 撤消了已生效的调价通知单 %s"), this.getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(this, tempStr);
        return true;
    }

    // 生效函数
    private boolean udate_status_1(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo) throws DataValidateException {
        // Makes a draft notice effective, then logs it and notifies downstream companies.
        this.openDetail(cdsTranH, cdsTranB, tbNo);

        int status = cdsTranH.getInt("Status_");
        // Stops when the stored status is already 1, so a notice cannot be confirmed twice.
        DataValidateException.stopRun(Lang.as("不可以重复确认单据！"), 1, status);
        DataValidateException.stopRun(Lang.as("单身记录为空，不允许确认！"), cdsTranB.eof());

        cdsTranH.edit();
        cdsTranH.setValue("Status_", 1);
        cdsTranH.setValue("Final_", true); // 生效标识
        cdsTranH.setValue("UpdateUser_", this.getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.post();

        cdsTranB.first();
        // Runs after the header post, but a line whose OldPrice_ equals NewPrice_ throws here. The
        // commit in update_status is then never reached, and no history entry or message is
        // produced.
        while (cdsTranB.fetch()) {
            double oldPrice = cdsTranB.getDouble("OldPrice_");
            double newPrice = cdsTranB.getDouble("NewPrice_");
            String partCode = cdsTranB.getString("PartCode_");
            DataValidateException.stopRun(String.format(Lang.as("商品 %s 价格没有变动，无法生效！"), partCode),
                    oldPrice == newPrice);
        }

        // 记录历史记录
        String tempStr = String.format(Lang.as("%s 确认了草稿状态的调价通知单 %s"), this.getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(this, tempStr);

        // 发送消息
        this.sendMessage(cdsTranH, cdsTranB);
        return true;
    }

    // 作废函数，加一个作废的状态码来表示已作废，而不是删除
    private boolean udate_status_3(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo) throws DataValidateException {
        // Voiding keeps the rows and sets Status_ to -1; an effective notice (Status_ 1) cannot be
        // voided.
        this.openDetail(cdsTranH, cdsTranB, tbNo);
        DataValidateException.stopRun(Lang.as("已确认单据不允许作废！"), cdsTranH.getInt("Status_") == 1);
        cdsTranH.edit();
        cdsTranH.setValue("Status_", -1);
        cdsTranH.setValue("Final_", false);
        cdsTranH.setValue("UpdateUser_", this.getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.post();

        String tempStr = String.format(Lang.as("%s 作废了草稿状态的调价通知单 %s"), this.getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(this, tempStr);

        return true;
    }

    /**
     * 发消息给上游供应商
     *
     * @param cdsTranH
     * @param cdsTranB
     */
    private void sendMessage(MysqlQuery cdsTranH, MysqlQuery cdsTranB) {
        // Recipients are this corp's customers that have a non-empty VineCorp_. Each such company
        // gets one message, addressed to the first user code that UserTool returns for it.
        MysqlQuery cdsCus = new MysqlQuery(this);
        cdsCus.add("select Code_, VineCorp_ from %s ", "cusinfo");
        cdsCus.add("where CorpNo_='%s' and ifnull(VineCorp_,'')<>''", this.getCorpNo());
        cdsCus.open();

        String tbDate = cdsTranH.getString("TBDate_");
        String tbNo = cdsTranH.getString("TBNo_");
        while (cdsCus.fetch()) {
            String vineCorp = cdsCus.getString("VineCorp_");
            // Companies for which no user code is found are skipped rather than failing the
            // confirmation.
            String userCode = UserTool.getFirstUserCode(this, vineCorp);
            if ("".equals(userCode))
                continue;
            MessageQueue queue = new MessageQueue(userCode);
            queue.setCorpNo(vineCorp);
            queue.setSubject(Lang.as("上游供应商 %s 商品价格有更新!"), this.getCorpNo());
            queue.append(Lang.as("单据日期：%s "), tbDate);
            queue.append("<br />");
            queue.append(Lang.as("通知单号：%s "), tbNo);
            queue.append("<br />");
            String remark = cdsTranH.getString("Remark_");
            // The remark is user text placed into HTML, so it is escaped. An empty remark shows a
            // fixed placeholder instead.
            queue.append(Lang.as("调价摘要：%s"), "".equals(remark) ? "(空)" : escapeHtml(remark));
            queue.append("<br />");
            UrlRecord url = new UrlRecord();
            url.setName(Lang.as("点击查看"));
            url.setSite("TFrmCusPY");
            url.putParam("corpNo", this.getCorpNo());
            url.putParam("tbNo", tbNo);
            queue.append("%s<a href=\"%s\">%s</a>", Lang.as("变更明细："), url.getUrl(), url.getName());
            // The link opens TFrmCusPY with this corp and notice number as parameters.
            queue.send(this);
        }
    }

    /**
     * Replaces the five HTML-special characters with entities. The ampersand is replaced first so
     * the entities produced later are not escaped again; for example "<a&b>" becomes
     * "&lt;a&amp;b&gt;", whereas doing & last would turn "&lt;" into "&amp;lt;".
     */
    private static String escapeHtml(String text) {
        return text.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;");
    }
}
