/*
 * Keeps a per-corporation phone contact book in MySQL: contact cards in PH_Book, dated messages
 * for each card in PH_Record, and a tree of groups in PH_Group linked by ParentGroup_. The public
 * methods are service entry points that read parameters from the dataIn() head and sometimes its
 * rows, and filter every query by getCorpNo(). They return results through dataOut(), mostly in
 * its head. Methods that write several rows open a Transaction and call commit as their last step,
 * and several throw WorkingException or DataValidateException before that point. New cards get the
 * next ID_ from GetNextBookID, and group descriptions count cards through the whole subtree with
 * GetBookCount and GetChildGroups. Group 1, named "未分组", is the default group, and several methods
 * create it on demand.
 */
package com.sytenix.cus.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.dao.BatchScript;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.security.PassportRecord;

import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.utils.TStringList;
import site.diteng.csp.api.ApiUserInfo;
import site.diteng.csp.api.CspServer;

/**
 * Prototype scope makes the Spring container build a new instance for each lookup, so the
 * dataIn()/dataOut() state inherited from CustomService is not shared between lookups.
 */
@Component
@Scope("prototype")
public class TAppPhoneInfo extends CustomService {

    /**
     * Used only by search_group, to turn the AppUser_ and UpdateUser_ codes on each group row into
     * display names.
     */
    @Autowired
    private UserList userList;

    // 获取手机号码的客户资料
    public boolean get_phoneinfo() {
        BuildQuery f1 = new BuildQuery(this);
        BuildQuery f2 = new BuildQuery(this);

        // PH_Book stores the number in Code_, so the PhoneNumber_ parameter is matched against
        // that column.
        String PhoneNumber = dataIn().head().getString("PhoneNumber_");

        f1.byField("CorpNo_", this.getCorpNo());
        f1.byField("Code_", PhoneNumber);
        f1.add("select * from %s ", "PH_Book");
        f1.open();
        // When no card matches, the head gets Type_ 4 and blank fields, so the client still
        // receives a full card layout. Type_ 4 is the only type delete_carte lets a user delete.
        if (f1.dataSet().eof()) {
            dataOut().head().setValue("Type_", 4);
            dataOut().head().setValue("ID_", 0);
            dataOut().head().setValue("BirthType_", 0);
            dataOut().head().setValue("Contact_", "");
            dataOut().head().setValue("CorpName_", "");
            dataOut().head().setValue("Sex_", "");
            dataOut().head().setValue("BirthDay_", "");
            dataOut().head().setValue("Address_", "");
            dataOut().head().setValue("Remark_", "");
        } else {
            // Only the current (first) matching card is copied into the head, with every column it
            // has, including ID_, which drives the record query below.
            dataOut().head().copyValues(f1.dataSet().current());

            f2.byField("CorpNo_", this.getCorpNo());
            f2.byField("ID_", f1.dataSet().getInt("ID_"));
            // Together with the descending TBDate_ order, this returns at most the five newest
            // records of the card as detail rows.
            f2.setMaximum(5);
            f2.add("select * ");
            f2.add("from %s ", "PH_Record");
            f2.setOrderText("order by TBDate_ desc");
            f2.open();

            while (!f2.dataSet().eof()) {
                dataOut().append();
                dataOut().setValue("TBDate_", f2.dataSet().getFastDate("TBDate_"));
                dataOut().setValue("Content_", f2.dataSet().getString("Content_"));
                // MsgType_ is written as 0 on every returned row, whatever value the stored record
                // holds.
                dataOut().setValue("MsgType_", 0);
                dataOut().setValue("UpdateKey_", f2.dataSet().getString("UpdateKey_"));
                f2.dataSet().next();
            }
        }

        return true;
    }

    // 保存手机号码的客户资料
    public boolean save_phoneinfo() {
        try (Transaction tx = new Transaction(this)) {
            // An ID_ with no matching card in this corporation, such as 0 for a new entry, makes
            // the code below insert a new card instead of editing one.
            Integer PHID = dataIn().head().getInt("ID_");
            MysqlQuery cdsTmp = new MysqlQuery(this);
            DataRow headIn = dataIn().head();

            cdsTmp.clear();
            cdsTmp.add("select * from %s where CorpNo_=N'%s' and ID_=%d", "PH_Book", getCorpNo(), PHID);
            cdsTmp.open();
            if (cdsTmp.eof()) {
                cdsTmp.append();
                cdsTmp.setValue("CorpNo_", this.getCorpNo());
                // The new ID_ is max(ID_)+1 within the corporation. It must be set before post,
                // because the record loop below reads it back from cdsTmp.
                cdsTmp.setValue("ID_", GetNextBookID());
                cdsTmp.setValue("Sex_", "");
                cdsTmp.setValue("BirthDay_", "");
                cdsTmp.setValue("AppUser_", this.getUserCode());
                cdsTmp.setValue("AppDate_", new Datetime());
            } else
                cdsTmp.edit();
            cdsTmp.setValue("Code_", headIn.getString("PhoneNumber_"));
            cdsTmp.setValue("Group_", headIn.getInt("Group_"));
            cdsTmp.setValue("Type_", headIn.getInt("Type_"));
            cdsTmp.setValue("Contact_", headIn.getString("Contact_"));
            cdsTmp.setValue("CorpName_", headIn.getString("CorpName_"));
            cdsTmp.setValue("Sex_", headIn.getString("Sex_"));
            cdsTmp.setValue("BirthType_", headIn.getInt("BirthType_"));
            cdsTmp.setValue("BirthDay_", headIn.getString("BirthDay_"));
            cdsTmp.setValue("Address_", headIn.getString("Address_"));
            cdsTmp.setValue("Remark_", headIn.getString("Remark_"));
            cdsTmp.setValue("UpdateUser_", this.getUserCode());
            cdsTmp.setValue("UpdateDate_", new Datetime());
            // Each save writes a fresh GUID to UpdateKey_, so the key changes on every edit.
            cdsTmp.setValue("UpdateKey_", Utils.newGuid());
            cdsTmp.post();
            // The head holds the card fields and each dataIn row holds one message. The cursor is
            // rewound first, so every row is processed even if it was moved earlier.
            dataIn().first();
            while (!dataIn().eof()) {
                // cdsTmp still points at the posted card, so getInt("ID_") gives the ID of the new
                // or existing card. AppendToRecord skips messages already stored for that card.
                AppendToRecord(cdsTmp.getInt("ID_"), dataIn().getInt("MsgType_"), dataIn().getFastDate("TBDate_"), dataIn().getString("Content_"));
                dataIn().next();
            }
            // Commit comes after both the card and all its records are written, so both are
            // committed together.
            tx.commit();
            return true;
        }
    }

    // 查询某分组的信息
    public boolean search_group() {
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", getCorpNo());
        // The filters use exists(), so a key that is absent adds no condition, while a key sent as
        // 0 filters on 0.
        if (dataIn().head().exists("RootID"))
            f.byField("ParentGroup_", dataIn().head().getInt("RootID"));
        if (dataIn().head().exists("Group_"))
            f.byField("Group_", dataIn().head().getInt("Group_"));
        f.add("select * from %s ", "PH_Group");
        // Converting Name_ to GBK makes Chinese group names sort by their GBK encoding within each
        // parent group.
        f.setOrderText("order by ParentGroup_,convert(Name_ using gbk)");
        MysqlQuery cdsTmp = f.open();

        // A single grouped query counts the cards of every group in the corporation. Each group
        // row then looks up its own count with locate instead of running a query per group.
        MysqlQuery dsGroup = new MysqlQuery(this);
        dsGroup.add("select Group_,count(*) as Total from %s", "PH_Book");
        dsGroup.add("where CorpNo_='%s'", getCorpNo());
        dsGroup.add("Group by Group_");
        dsGroup.open();
        DataSet dataOut = dataOut();
        while (cdsTmp.fetch()) {
            dataOut.append();
            dataOut.copyRecord(cdsTmp.current());
            int groupId = cdsTmp.getInt("Group_");
            // A group with no cards has no row in dsGroup, so Total_ is left unset for it instead
            // of being set to 0.
            if (dsGroup.locate("Group_", groupId))
                dataOut.setValue("Total_", dsGroup.getInt("Total"));
            dataOut.setValue("AppName", userList.getName(cdsTmp.getString("AppUser_")));
            dataOut.setValue("UpdateName", userList.getName(cdsTmp.getString("UpdateUser_")));
        }
        return true;
    }

    // 查询某手机号码的客户资料
    public boolean add_phoneinfo() {
        // The query is by UID_, not by phone number, and every matching card row is appended to
        // dataOut.
        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select * from %s where CorpNo_=N'%s' and UID_=N'%s'", "PH_Book", getCorpNo(),
                Utils.safeString(dataIn().head().getString("UID_")));
        cdsTmp.open();
        dataOut().appendDataSet(cdsTmp);
        return true;
    }

    /**
     * Stores one message for a card unless a row with the same corporation, card ID, date and
     * content already exists. For example, saving the same text twice on the same day leaves one
     * row. The date is compared in yyyy/MM/dd form, and the content goes through Utils.safeString
     * before it is put into the SQL text.
     */
    private void AppendToRecord(int AID, int AMsgType, Datetime ATBDate, String AContent) {
        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select * from %s where CorpNo_=N'%s' and ID_=%d and TBDate_='%s' and Content_=N'%s'", "PH_Record", getCorpNo(), AID, ATBDate.format("yyyy/MM/dd"), Utils.safeString(AContent));
        cdsTmp.open();
        // Only the insert path sets the audit fields. An existing duplicate is left as it is,
        // without an edit or new UpdateKey_.
        if (cdsTmp.eof()) {
            cdsTmp.append();
            cdsTmp.setValue("CorpNo_", getCorpNo());
            cdsTmp.setValue("ID_", AID);
            cdsTmp.setValue("TBDate_", ATBDate);
            cdsTmp.setValue("Content_", AContent);
            cdsTmp.setValue("MsgType_", AMsgType);
            cdsTmp.setValue("AppUser_", this.getUserCode());
            cdsTmp.setValue("AppDate_", new Datetime());
            cdsTmp.setValue("UpdateKey_", Utils.newGuid());
            cdsTmp.post();
        }
    }

    // 查询名片夹资料
    public boolean search_phoneinfo() {
        BuildQuery f = new BuildQuery(this);
        f.byField("pb.CorpNo_", getCorpNo());
        // A Group_ of 0 adds no group filter, so every group is searched. Code_ and Type_ filter
        // only when their keys are present.
        if (dataIn().head().getInt("Group_") != 0)
            f.byField("pb.Group_", dataIn().head().getInt("Group_"));
        if (dataIn().head().exists("Code_"))
            f.byField("pb.Code_", dataIn().head().getString("Code_"));
        if (dataIn().head().exists("Type_"))
            f.byField("pb.Type_", dataIn().head().getString("Type_"));

        // Each missing permission hides card types: without sell.base.manage Type_ 1 is hidden,
        // without purchase.base.manage Type_ 2, and without other.addressbook Types 3 and 4. A
        // user with none of the three sees only Type_ 0.
        PassportRecord ps = new PassportRecord(this, "sell.base.manage");
        if (!ps.isExecute())
            f.byParam("Type_<>1");
        PassportRecord ps2 = new PassportRecord(this, "purchase.base.manage");
        if (!ps2.isExecute())
            f.byParam("Type_<>2");
        PassportRecord ps3 = new PassportRecord(this, "other.addressbook");
        if (!ps3.isExecute())
            f.byParam("Type_<>3 and Type_<>4");
        if (dataIn().head().exists("SearchText_"))
            f.byLink(new String[]{"pb.Code_", "pb.Contact_", "pb.CorpName_", "pb.Address_", "pb.Sex_"}, dataIn().head().getString("SearchText_"));
        if (dataIn().head().exists("MaxRecord_")) {
            // 50000 is a special value meaning no limit (setMaximum(-1) on the dataset). Any other
            // MaxRecord_ becomes the row limit, and with no MaxRecord_ key the builder keeps its
            // own default.
            if (dataIn().head().getInt("MaxRecord_") == 50000)
                f.dataSet().setMaximum(-1);
            else
                f.setMaximum(dataIn().head().getInt("MaxRecord_"));
        }
        f.add("select pb.UID_,pb.Code_,pb.Type_,pb.Group_,pb.Contact_,pb.Sex_,pb.CorpName_,pb.Address_,pb.BirthDay_,");
        f.add("pg.Name_,pb.Remark_ from %s pb", "PH_Book");
        // The corporation condition sits in the ON clause of a left join, so cards whose Group_
        // has no matching group still come back, with a null Name_.
        f.add("left join %s pg on pg.CorpNo_='%s' and pb.Group_=pg.Group_", "PH_Group", getCorpNo());
        // Cards are ordered by type, then group, then contact name in GBK order, so the output is
        // already grouped for display.
        f.setOrderText("order by pb.Type_,pb.Group_,convert(pb.Contact_ using gbk)");
        // 把所有符合条件的记录都输出
        f.openReadonly();
        // All rows from the read-only query are appended to dataOut as detail rows.
        dataOut().appendDataSet(f.dataSet());
        return true;
    }

    // 发送文本信息到指定的手机号码
    public boolean sendsmessage() {
        // 因电信法规限制，不再支持此服务
        return this.fail(Lang.as("因电信法规限制，不再支持此服务"));
    }

    // 缴费后修改
    public boolean paytb() {
        try (Transaction tx = new Transaction(this)) {
            BuildQuery f1 = new BuildQuery(this);
            DataRow Head = dataIn().head();

            // Type_, Amount_, CorpNo_ and Remark_ are all read once from the head. CorpNo_ here
            // comes from the input and not from getCorpNo().
            Integer j = Head.getInt("Type_");
            double Amount = Head.getDouble("Amount_");
            String CorpNo = Head.getString("CorpNo_");
            String Remark = Head.getString("Remark_");
            // A maximum of 0 opens VIPPayTB with no rows, which gives the field layout for
            // appending without reading existing payments.
            f1.setMaximum(0);
            f1.add("select * ");
            f1.add("from %s ", "VIPPayTB");
            f1.open();
            // One payment row is inserted per dataIn row. Each one takes its values from the head,
            // so three input rows give three rows with the same amount and type and different
            // UpdateKey_ values.
            dataIn().first();
            while (!dataIn().eof()) {
                f1.dataSet().append();
                f1.dataSet().setValue("CorpNo_", CorpNo);
                f1.dataSet().setValue("Date_", new Datetime());
                f1.dataSet().setValue("Type_", j);
                f1.dataSet().setValue("Remark_", Remark);
                f1.dataSet().setValue("Amount_", Amount);
                f1.dataSet().setValue("AppUser_", this.getUserCode());
                f1.dataSet().setValue("AppDate_", new Datetime());
                f1.dataSet().setValue("UpdateKey_", Utils.newGuid());
                f1.dataSet().post();
                dataIn().next();
            }
            tx.commit();
        }
        return true;
    }

    // 复制电话名片
    public boolean copy_phoneinfo() throws WorkingException {
        try (Transaction tx = new Transaction(this)) {
            String phoneNumber = dataIn().head().getString("PhoneNumber_");
            // Cover_ tells whether an existing card with the same number may be overwritten.
            Boolean cover = dataIn().head().getBoolean("Cover_");

            // Only the empty string is rejected here. Any other text is looked up as a number.
            if ("".equals(phoneNumber))
                throw new WorkingException(Lang.as("您复制的联系号码不允许为空！"));

            MysqlQuery aQuery = new MysqlQuery(this);
            MysqlQuery bQuery = new MysqlQuery(this);
            aQuery.clear();
            aQuery.add("select * from %s where CorpNo_=N'%s' and Code_=N'%s'", "PH_Book", getCorpNo(), Utils.safeString(phoneNumber));
            aQuery.open();
            // When the number exists and Cover_ is false, the method returns success without
            // writing anything. MsgType_ 1 and the prompt ask the client to confirm, and the
            // client can call again with Cover_ true.
            if (!aQuery.eof()) {
                if (!cover) {
                    dataOut().head().setValue("MsgType_", 1);
                    dataOut().head().setValue("Msg_", Lang.as("已经存在该联系号码的名片信息，是否覆盖？"));
                    return true;
                }
                aQuery.edit();
            } else {
                aQuery.append();
                aQuery.setValue("CorpNo_", this.getCorpNo());
                // New cards get the next corporation ID_. The record step below reads this value
                // back from aQuery after post.
                aQuery.setValue("ID_", GetNextBookID());
                aQuery.setValue("Sex_", "");
                aQuery.setValue("BirthDay_", "");
                aQuery.setValue("AppUser_", this.getUserCode());
                aQuery.setValue("AppDate_", new Datetime());
            }
            aQuery.setValue("Code_", dataIn().head().getString("PhoneNumber_"));
            aQuery.setValue("Type_", dataIn().head().getInt("Type_"));
            aQuery.setValue("Contact_", dataIn().head().getString("Contact_"));
            aQuery.setValue("CorpName_", dataIn().head().getString("CorpName_"));
            aQuery.setValue("Sex_", dataIn().head().getString("Sex_"));
            aQuery.setValue("BirthType_", dataIn().head().getInt("BirthType_"));
            aQuery.setValue("BirthDay_", dataIn().head().getString("BirthDay_"));
            aQuery.setValue("Address_", dataIn().head().getString("Address_"));
            aQuery.setValue("Remark_", dataIn().head().getString("Remark_"));
            aQuery.setValue("UpdateUser_", this.getUserCode());
            aQuery.setValue("UpdateDate_", new Datetime());
            aQuery.setValue("UpdateKey_", Utils.newGuid());
            aQuery.post();

            bQuery.clear();
            // All existing records of the card are loaded once and checked in memory with locate.
            // This works like AppendToRecord's duplicate check, but without a query per message.
            bQuery.add("select * from %s where CorpNo_=N'%s' and ID_=%d", "PH_Record", getCorpNo(), aQuery.getInt("ID_"));
            bQuery.open();
            dataIn().first();
            while (!dataIn().eof()) {
                // TBDate_ and Content_ are compared as the input strings. A row is added only when
                // no loaded record has both the same date text and content.
                if (!bQuery.locate("TBDate_;Content_", dataIn().getString("TBDate_"), dataIn().getString("Content_"))) {
                    bQuery.append();
                    bQuery.setValue("CorpNo_", getCorpNo());
                    bQuery.setValue("ID_", aQuery.getInt("ID_"));
                    bQuery.setValue("TBDate_", dataIn().getFastDate("TBDate_"));
                    bQuery.setValue("Content_", dataIn().getString("Content_"));
                    bQuery.setValue("MsgType_", dataIn().getInt("MsgType_"));
                    bQuery.setValue("AppUser_", this.getUserCode());
                    bQuery.setValue("AppDate_", new Datetime());
                    bQuery.setValue("UpdateKey_", Utils.newGuid());
                    bQuery.post();
                }
                dataIn().next();
            }

            // MsgType_ 0 marks a completed copy, as opposed to the confirmation request (1)
            // returned above.
            dataOut().head().setValue("MsgType_", 0);
            dataOut().head().setValue("Msg_", Lang.as("成功复制该联系号码的名片信息。"));

            tx.commit();
            return true;
        }
    }

    // 添加分组信息
    public boolean add_group() throws WorkingException {
        try (Transaction tx = new Transaction(this)) {
            BuildQuery f1 = new BuildQuery(this);
            BuildQuery f2 = new BuildQuery(this);

            Integer ParentGroup = dataIn().head().getInt("ParentGroup_"); //上级分组号
            String GroupName = dataIn().head().getString("Name_"); // 分组名称
            String Remark = dataIn().head().getString("Remark_"); //备注

            if ("".equals(GroupName))
                throw new WorkingException(Lang.as("群组名称不能为空！"));
            f1.byField("CorpNo_", getCorpNo());
            // The highest existing group number in the corporation, or 0 when it has no groups, so
            // the new group gets the next number.
            f1.add("select ifnull(max(Group_), 0) as maxid from %s ", "PH_Group");
            f1.open();
            Integer MaxGroup = f1.dataSet().getInt("maxid");

            // A maximum of 0 opens PH_Group with no rows, used only as a target for appends.
            f2.setMaximum(0);
            f2.add("select * ");
            f2.add("from %s", "PH_Group");

            f2.open();
            // In a corporation with no groups, default group 1 is created first, so the requested
            // group becomes 2. Otherwise, with a maximum of 7, the new group gets 8.
            if (MaxGroup == 0) {
                f2.dataSet().append();
                f2.dataSet().setValue("CorpNo_", getCorpNo());
                f2.dataSet().setValue("ParentGroup_", 0);
                f2.dataSet().setValue("Group_", 1);
                f2.dataSet().setValue("Name_", Lang.as("未分组"));
                f2.dataSet().setValue("UpdateUser_", this.getUserCode());
                f2.dataSet().setValue("UpdateDate_", new Datetime());
                f2.dataSet().setValue("AppUser_", this.getUserCode());
                f2.dataSet().setValue("AppDate_", new Datetime());
                f2.dataSet().setValue("UpdateKey_", Utils.newGuid());
                f2.dataSet().post();
                MaxGroup = 1;
            }
            f2.dataSet().append();
            f2.dataSet().setValue("CorpNo_", getCorpNo());
            f2.dataSet().setValue("ParentGroup_", ParentGroup);
            f2.dataSet().setValue("Group_", MaxGroup + 1);
            f2.dataSet().setValue("Name_", GroupName);
            f2.dataSet().setValue("Remark_", Remark);
            f2.dataSet().setValue("UpdateUser_", this.getUserCode());
            f2.dataSet().setValue("UpdateDate_", new Datetime());
            f2.dataSet().setValue("AppUser_", this.getUserCode());
            f2.dataSet().setValue("AppDate_", new Datetime());
            f2.dataSet().setValue("UpdateKey_", Utils.newGuid());
            f2.dataSet().post();

            // The head returns the new group row, including its assigned Group_, so the caller
            // learns the number.
            dataOut().head().copyValues(f2.dataSet().current());
            tx.commit();
        }
        return true;
    }

    // 删除分组资料
    public boolean delete_group() throws WorkingException {
        try (Transaction tx = new Transaction(this)) {
            boolean Result = false;
            MysqlQuery aQuery = new MysqlQuery(this);
            MysqlQuery bQuery = new MysqlQuery(this);

            Integer Group = dataIn().head().getInt("Group_");

            // Group 1 is the default that cards fall back to, so it can never be deleted.
            if (Group == 1)
                throw new WorkingException(Lang.as("系统默认分组，无法删除！"));

            // Default group 1 is created if missing, so the cards moved below have an existing
            // group to go to.
            aQuery.add("select * from %s where CorpNo_=N'%s' and Group_=1", "PH_Group", getCorpNo());
            aQuery.open();
            if (aQuery.eof()) {
                aQuery.append();
                aQuery.setValue("CorpNo_", this.getCorpNo());
                aQuery.setValue("ParentGroup_", 0);
                aQuery.setValue("Group_", 1);
                aQuery.setValue("Name_", Lang.as("未分组"));
                aQuery.setValue("UpdateUser_", this.getUserCode());
                aQuery.setValue("UpdateDate_", new Datetime());
                aQuery.setValue("AppUser_", this.getUserCode());
                aQuery.setValue("AppDate_", new Datetime());
                aQuery.setValue("UpdateKey_", Utils.newGuid());
                aQuery.post();
            }

            aQuery.clear();
            // aQuery is cleared and reused to load the group being deleted. A missing group aborts
            // with an error before any card is changed.
            aQuery.add("select * from %s where CorpNo_=N'%s' and Group_=%d", "PH_Group", getCorpNo(), Group);
            aQuery.open();
            if (aQuery.eof())
                throw new WorkingException(Lang.as("无法找到当前群组，请尝试刷新群组！"));

            // Every card in the deleted group is moved to group 1 one row at a time before the
            // group row is deleted.
            bQuery.add("select * from %s where CorpNo_=N'%s' and Group_=%d", "PH_Book", getCorpNo(), Group);
            bQuery.open();
            while (!bQuery.eof()) {
                bQuery.edit();
                bQuery.setValue("Group_", 1);
                bQuery.post();
                bQuery.next();
            }
            aQuery.delete();

            dataOut().appendDataSet(aQuery);
            Result = true;
            // Result is always true at this point, so the commit always runs when no exception was
            // thrown earlier.
            if (Result)
                tx.commit();
            return Result;
        }
    }

    // 修改分组信息
    public boolean modify_group() throws WorkingException {
        try (Transaction tx = new Transaction(this)) {
            Integer GroupCode = dataIn().head().getInt("Group_"); //组别
            String GroupName = dataIn().head().getString("Name_");

            if ("".equals(GroupName))
                throw new WorkingException(Lang.as("群组名称不允许为空！"));

            MysqlQuery cdsTmp = new MysqlQuery(this);
            cdsTmp.add("select * from %s where CorpNo_=N'%s' and Group_=%d", "PH_Group", getCorpNo(), GroupCode);
            cdsTmp.open();
            if (cdsTmp.eof())
                throw new WorkingException(String.format(Lang.as("组别代码 %s 不存在！"), GroupCode));
            cdsTmp.edit();
            // Only the fields present in the input are updated, and the audit fields and
            // UpdateKey_ are always refreshed.
            if (dataIn().head().exists("Name_"))
                cdsTmp.setValue("Name_", dataIn().head().getString("Name_"));
            if (dataIn().head().exists("Remark_"))
                cdsTmp.setValue("Remark_", dataIn().head().getString("Remark_"));
            cdsTmp.setValue("UpdateUser_", this.getUserCode());
            cdsTmp.setValue("UpdateDate_", new Datetime());
            cdsTmp.setValue("UpdateKey_", Utils.newGuid());
            cdsTmp.post();

            // The head returns the updated group row, including the new UpdateKey_.
            dataOut().head().copyValues(cdsTmp.current());

            tx.commit();
        }
        return true;
    }

    // 快速另存名片夹
    public boolean move_cartegroup() {
        try (Transaction tx = new Transaction(this)) {
            Integer Group = dataIn().head().getInt("Group_");
            // All listed cards move to the single Group_ given in the head. Each dataIn row
            // supplies one Code_.
            BatchScript bs = new BatchScript(this);
            dataIn().first();
            while (!dataIn().eof()) {
                String Tel = Utils.safeString(dataIn().getString("Code_"));
                // The script is cleaned before each row, so each exec runs only the update for the
                // current phone number. Every card in the corporation with that number is moved.
                bs.clean();
                bs.add("update %s set Group_=%d where CorpNo_=N'%s' and Code_=N'%s'", "PH_Book", Group, getCorpNo(), Tel);
                bs.exec();
                dataIn().next();
            }
            tx.commit();
        }
        return true;
    }

    // 取得分组树
    public boolean get_groupTree() {
        // Group_ 0 asks for the whole tree from the top, because top-level groups have
        // ParentGroup_ 0.
        Integer Group = dataIn().head().getInt("Group_");
        GetOneGroup(Group);
        // An empty result for the top level means the corporation has no groups. Default group 1
        // is then created if needed and returned as the only node.
        if (Group == 0 && dataOut().size() == 0) {
            MysqlQuery aQuery = new MysqlQuery(this);
            aQuery.add("select * from %s where CorpNo_=N'%s' and Group_=1", "PH_Group", getCorpNo());
            aQuery.open();
            if (aQuery.eof()) {
                aQuery.append();
                aQuery.setValue("CorpNo_", this.getCorpNo());
                aQuery.setValue("ParentGroup_", 0);
                aQuery.setValue("Group_", 1);
                aQuery.setValue("Name_", Lang.as("未分组"));
                aQuery.setValue("UpdateUser_", this.getUserCode());
                aQuery.setValue("UpdateDate_", new Datetime());
                aQuery.setValue("AppUser_", this.getUserCode());
                aQuery.setValue("AppDate_", new Datetime());
                aQuery.setValue("UpdateKey_", Utils.newGuid());
                aQuery.post();
            }
            dataOut().append().current().copyValues(aQuery.current());
            // Desc_ has the form "name [count]", where the count includes cards in all descendant
            // groups. For example, "未分组 [12]".
            dataOut().setValue("Desc_", String.format("%s [%d]", aQuery.getString("Name_"), GetBookCount(aQuery.getInt("Group_"))));
        }
        return true;
    }

    /**
     * Appends the children of AGroup to dataOut in depth-first pre-order. Each group is followed
     * at once by its own subtree, so the flat output can be shown as a tree.
     */
    private void GetOneGroup(int AGroup) {
        MysqlQuery aQuery = new MysqlQuery(this);
        aQuery.add("select * from %s where CorpNo_=N'%s' and ParentGroup_=%d", "PH_Group", getCorpNo(), AGroup);
        aQuery.open();
        // Desc_ is declared once, on the first call only, before any row is copied, so later calls
        // in the recursion reuse the same layout.
        if (dataOut().fields().size() == 0) {
            dataOut().fields().add("Desc_");
        }
        while (!aQuery.eof()) {
            dataOut().append().current().copyValues(aQuery.current());
            dataOut().setValue("Desc_", String.format("%s [%d]", aQuery.getString("Name_"), GetBookCount(aQuery.getInt("Group_"))));
            // A group whose ParentGroup_ equals its own Group_ is listed but not entered again,
            // which would otherwise make the recursion never end.
            if (AGroup != aQuery.getInt("Group_")) {
                GetOneGroup(aQuery.getInt("Group_"));
            }
            aQuery.next();
        }
    }

    /**
     * Counts the cards in AGroup plus all of its descendants. For example, group 2 with children 5
     * and 6, where 6 has child 9, builds the list "2,5,6,9" for a single IN query.
     */
    private int GetBookCount(int AGroup) {
        int Result = 0;
        TStringList list = new TStringList();
        MysqlQuery aQuery = new MysqlQuery(this);
        list.setDelimiter(",");
        list.add(String.format("%d", AGroup));
        GetChildGroups(AGroup, list);

        // 检查需查找的组别中是否存在联系人名片
        aQuery.clear();
        // count(Contact_) counts only cards whose Contact_ is not null.
        aQuery.add("select count(Contact_) as count from %s where CorpNo_=N'%s' and Group_ in (%s)", "PH_Book", getCorpNo(), list.getDelimitedText());
        aQuery.open();
        if (!aQuery.eof())
            Result = aQuery.getInt("count");
        return Result;
    }

    /**
     * Adds the Group_ of every descendant of AGroup to AList, recursing through each child. A
     * group that is its own parent is added but not entered again.
     */
    private void GetChildGroups(int AGroup, TStringList AList) {
        MysqlQuery ds = new MysqlQuery(this);

        // 检查一级下级群组是否存在
        ds.add("select Group_ from %s where CorpNo_=N'%s' and ParentGroup_=%d", "PH_Group", getCorpNo(), AGroup);
        ds.open();
        while (!ds.eof()) {
            AList.add(ds.getString("Group_"));
            if (AGroup != ds.getInt("Group_")) {
                GetChildGroups(ds.getInt("Group_"), AList);
            }
            ds.next();
        }
    }

    // 保存名片
    public boolean save_carte() throws WorkingException {
        try (Transaction tx = new Transaction(this)) {
            boolean Result = false;
            MysqlQuery ds = new MysqlQuery(this);
            // A card with the same Code_ in this corporation blocks the insert, and the message
            // names the contact who already holds the number.
            ds.add("select * from %s where CorpNo_='%s' and Code_='%s'", "PH_Book", getCorpNo(), Utils.safeString(dataIn().head().getString("Code_")));
            ds.open();
            if (!ds.eof())
                throw new WorkingException(
                        String.format(Lang.as("存在联系号码 %s 已登记给联系人 %s！"), ds.getString("Code_"), ds.getString("Contact_")));
            ds.append();
            // Only the listed head fields are copied. CorpNo_ is then overwritten with the session
            // corporation, so the input cannot choose it.
            ds.copyRecord(dataIn().head(), "CorpNo_", "Group_", "Contact_", "Code_", "CorpName_", "Address_", "Type_", "ContactCorp_", "BirthDay_", "Remark_", "Sex_");
            ds.setValue("CorpNo_", this.getCorpNo());
            ds.setValue("ID_", GetNextBookID());
            // BirthType_ is not among the copied fields, so a new row that has no value for it
            // gets 0.
            if (ds.isNull("BirthType_"))
                ds.setValue("BirthType_", 0);
            ds.setValue("AppUser_", this.getUserCode());
            ds.setValue("AppDate_", new Datetime());
            ds.setValue("UpdateUser_", this.getUserCode());
            ds.setValue("UpdateDate_", new Datetime());
            ds.setValue("UpdateKey_", Utils.newGuid());
            ds.post();
            Result = true;
            // The head returns the UID_ of the posted row, which callers use for later
            // modify_carte and delete_carte calls.
            dataOut().head().setValue("UID_", ds.getInt("UID_"));
            if (Result)
                tx.commit();
            return Result;
        }
    }

    // 取得下组联系人id值
    private int GetNextBookID() {
        // Returns max(ID_)+1 over the corporation's cards. For example, a maximum of 41 gives 42,
        // and a corporation with no cards gives 1 because ifnull turns the empty max into 0.
        int Result = 1;
        MysqlQuery aQuery = new MysqlQuery(this);
        aQuery.add("select ifnull(max(ID_), 0) as maxid from %s where CorpNo_=N'%s'", "PH_Book", getCorpNo());
        aQuery.open();
        if (!aQuery.eof())
            Result = aQuery.getInt("maxid") + 1;
        return Result;
    }

    // 删除名片夹联系人
    public boolean delete_carte() throws DataValidateException {
        try (Transaction tx = new Transaction(this)) {
            MysqlQuery cdsTmp = new MysqlQuery(this);
            // Labels indexed by Type_ 0 to 4 name where a card came from, for the error message.
            String[] types = new String[]{Lang.as("员工档"), Lang.as("客户档"), Lang.as("供应商档"), Lang.as("会员档"),
                    Lang.as("手动建立")};
            dataIn().first();
            while (!dataIn().eof()) {
                cdsTmp.clear();
                cdsTmp.add("select * from %s", "PH_Book");
                // Each dataIn row names one card by UID_. Rows with no matching card are skipped.
                cdsTmp.add("where CorpNo_='%s' and UID_='%s'", this.getCorpNo(), dataIn().getInt("UID_"));
                cdsTmp.open();
                if (!cdsTmp.eof()) {
                    int type = cdsTmp.getInt("Type_");
                    // stopRun throws when its condition is true, so only Type_ 4 cards are
                    // deleted. Any other type aborts the whole call before commit, with the source
                    // label in the message.
                    DataValidateException.stopRun(String.format(Lang.as("来源于【%s】不允许删除"), types[type]), type != 4);
                    cdsTmp.delete();
                }
                dataIn().next();
            }
            tx.commit();
            return true;
        }
    }

    // 根据组别获取名片夹资料
    public boolean get_groupbook() {
        MysqlQuery aQuery = new MysqlQuery(this);
        Integer Group = dataIn().head().getInt("Group_");

        // Cards in exactly this group, ordered by type and number. Unlike GetBookCount, this does
        // not include subgroups.
        aQuery.add("select * from %s where CorpNo_=N'%s' and Group_=%d order by Type_,Code_", "PH_Book", getCorpNo(), Group);
        aQuery.open();
        dataOut().appendDataSet(aQuery);
        return true;
    }

    // 获取组别资料详细信息
    public boolean get_groupDesc() throws WorkingException {
        boolean Result = false;
        Integer aGroup = dataIn().head().getInt("Group_");
        MysqlQuery aQuery = new MysqlQuery(this);
        aQuery.add("select * from %s where CorpNo_=N'%s' and Group_=%d", "PH_Group", getCorpNo(), aGroup);
        aQuery.open();
        // Desc_ is declared on the head before it is set, and the text counts cards in the group
        // and all its descendants.
        dataOut().head().fields().add("Desc_");
        if (!aQuery.eof()) {
            dataOut().head().setValue("Desc_", String.format("%s [%d]", aQuery.getString("Name_"), GetBookCount(aGroup)));
            Result = true;
        } else
            throw new WorkingException(Lang.as("无法找到当前群组，请尝试刷新群组！"));
        return Result;
    }

    // 获取分组资料，没有时建立默认分组
    public boolean get_groupinfo() {
        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select * from %s where CorpNo_=N'%s'", "PH_Group", getCorpNo());
        cdsTmp.open();
        // When the corporation has no groups, default group 1 is inserted and becomes the single
        // row returned.
        if (cdsTmp.eof()) {
            cdsTmp.append();
            cdsTmp.setValue("CorpNo_", this.getCorpNo());
            cdsTmp.setValue("ParentGroup_", 0);
            cdsTmp.setValue("Group_", 1);
            cdsTmp.setValue("Name_", Lang.as("未分组"));
            cdsTmp.setValue("AppUser_", this.getUserCode());
            cdsTmp.setValue("AppDate_", new Datetime());
            cdsTmp.setValue("UpdateUser_", this.getUserCode());
            cdsTmp.setValue("UpdateDate_", new Datetime());
            cdsTmp.post();
        }
        dataOut().appendDataSet(cdsTmp);
        return true;
    }

    // 根据分组名称获取组别ID
    public boolean get_groupno() {
        MysqlQuery cdsTmp = new MysqlQuery(this);
        MysqlQuery cdsMax = new MysqlQuery(this);
        // The group is looked up by exact name. If none exists, a top-level group is created with
        // the next number (max+1), so the call always returns a Group_.
        cdsTmp.add("select * from %s where CorpNo_=N'%s' and Name_='%s'", "PH_Group", getCorpNo(), Utils.safeString(dataIn().head().getString("Name_")));
        cdsTmp.open();
        if (cdsTmp.eof()) {
            cdsMax.add("select ifnull(MAX(Group_),0) as Max_ from %s where CorpNo_=N'%s'", "PH_Group", getCorpNo());
            cdsMax.open();
            cdsTmp.append();
            cdsTmp.setValue("CorpNo_", this.getCorpNo());
            cdsTmp.setValue("ParentGroup_", 0);
            cdsTmp.setValue("Group_", cdsMax.getInt("Max_") + 1);
            cdsTmp.setValue("Name_", dataIn().head().getString("Name_"));
            cdsTmp.setValue("AppUser_", this.getUserCode());
            cdsTmp.setValue("AppDate_", new Datetime());
            cdsTmp.setValue("UpdateUser_", this.getUserCode());
            cdsTmp.setValue("UpdateDate_", new Datetime());
            cdsTmp.post();
        }
        dataOut().head().setValue("Group_", cdsTmp.getInt("Group_"));
        return true;
    }

    // 修改名片夹
    public boolean modify_carte() throws DataValidateException {
        try (Transaction tx = new Transaction(this)) {
            boolean Result = false;
            DataRow headIn = dataIn().head();
            String code = headIn.getString("Code_");
            String newCode = headIn.getString("NewCode");
            int uid = headIn.getInt("UID_");
            // Uniqueness is checked only when NewCode is non-empty and differs from the current
            // code. Keeping the same number therefore passes.
            if (!"".equals(newCode) && !code.equals(newCode))
                this.validatePhone(newCode);

            MysqlQuery cdsTmp = new MysqlQuery(this);
            cdsTmp.add("select * from %s", "PH_Book");
            cdsTmp.add("where CorpNo_='%s' and UID_='%s'", this.getCorpNo(), uid);
            cdsTmp.open();
            // stopRun throws when no card has this UID_ in the corporation.
            DataValidateException.stopRun(Lang.as("您修改的名片不存在！"), cdsTmp.eof());
            cdsTmp.edit();
            // Only the listed fields that are present in the input are copied, so any field left
            // out of the request keeps its stored value.
            cdsTmp.copyRecord(headIn, Stream.of("Group_", "Contact_", "Code_", "CorpName_", "Address_", "Type_", "ContactCorp_", "BirthType_",
                    "BirthDay_", "Remark_", "Sex_").filter(headIn::exists).toArray(String[]::new));

            // A non-empty NewCode replaces whatever Code_ the copy wrote.
            if (!"".equals(newCode))
                cdsTmp.setValue("Code_", newCode);
            // BirthType_ is written back as the value getInt returns for it, so the column is
            // always set from an int.
            cdsTmp.setValue("BirthType_", cdsTmp.getInt("BirthType_"));
            cdsTmp.setValue("UpdateUser_", this.getUserCode());
            cdsTmp.setValue("UpdateDate_", new Datetime());
            cdsTmp.setValue("UpdateKey_", Utils.newGuid());

            cdsTmp.post();
            Result = true;
            tx.commit();
            return Result;
        }
    }

    /**
     * Throws through stopRun when any card in the corporation already uses newCode. It is
     * protected, so subclasses can replace the rule.
     */
    protected void validatePhone(String newCode) throws DataValidateException {
        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select * from %s", "PH_Book");
        cdsTmp.add("where CorpNo_='%s' and Code_='%s'", this.getCorpNo(), Utils.safeString(newCode));
        cdsTmp.open();
        DataValidateException.stopRun(String.format(Lang.as("手机号码【%s】已存在，不允许修改！"), newCode), !cdsTmp.eof());
    }

    // 根据UID获取code码
    public boolean uidToCode() throws WorkingException {
        DataRow headIn = dataIn().head();
        MysqlQuery ds = new MysqlQuery(this);
        DataSet dataSet = new DataSet();
        String table = "";
        // Type_ chooses where the code comes from: 0 employees through the CSP user API, 1
        // cusinfo, 2 supinfo, 3 vipcard. Any other value throws before any lookup.
        switch (headIn.getInt("Type_")) {
            case 0:// 员工档
                break;
            case 1:// cus_base客户档
                table = "cusinfo";
                break;
            case 2:// 供应商档
                table = "supinfo";
                break;
            case 3:// 会员档
                table = "vipcard";
                break;
            default:
                throw new WorkingException(String.format(Lang.as("不支持【%s】类型！"), headIn.getInt("Type_")));
        }
        if (headIn.getInt("Type_") == 0) {
            // Employee codes come from the remote ApiUserInfo service, using the corporation and
            // UID_. A failed response is turned into a WorkingException with the server's message.
            DataSet svr = CspServer.target(ApiUserInfo.class).getCodeByUID(this,
                    DataRow.of("CorpNo_", getCorpNo(), "UID_", headIn.getInt("UID_")).toDataSet());
            if (svr.isFail())
                throw new WorkingException(svr.message());
            dataSet.appendDataSet(svr);
        } else {
            ds.add("select Code_ from %s ", table);
            ds.add("where CorpNo_='%s' and UID_=%d", this.getCorpNo(), headIn.getInt("UID_"));
            ds.open();
            dataSet.appendDataSet(ds);
        }
        // Both branches feed one DataSet, so a single empty check covers a missing employee and a
        // missing table row alike.
        if (dataSet.eof())
            throw new WorkingException(String.format(Lang.as("没有查找到id为【%s】相对应的资料！"), headIn.getInt("UID_")));
        // Only the first row's Code_ is returned, in the head.
        dataOut().head().setValue("Code_", dataSet.getString("Code_"));
        return true;
    }

}
