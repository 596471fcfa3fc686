/*
 * Runs the member activity workflow over the t_vip_activity_registry and t_vip_activity_file
 * tables, with every query limited to the corporation from getCorpNo(). A member first joins a
 * published activity through join, which creates a registration row or refreshes its contact
 * fields. draft then stores the submission title and text on that row, and addFile, loadFiles and
 * deleteFile manage up to five images per member and activity. modify lets staff change a
 * registration and its status, then grants or recycles integral points through SvrIntegral, keyed
 * by an order number built from the row's UID_. search, download and loadActivities read
 * registrations back, and loadActivities also merges the member's registration into each listed
 * activity.
 */
package com.sytenix.retail.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import com.sytenix.cus.config.ActivityStatus;
import com.sytenix.cus.config.RegistryStatus;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.sign.DiaoyouServices;

/**
 * Prototype scope makes Spring build a new instance each time this bean is requested.
 */
@Component
@Scope("prototype")
public class SvrVipActivityRegistry extends CustomService {

    /**
     * Lists the registrations of one activity for the current corporation, appended to the output
     * body. SearchText_ is matched through byLink against seven text columns, including the
     * submission title, draft and prize. status_ narrows the list to one registration status only
     * when the key has a value.
     */
    public boolean search() throws DataValidateException {
        DataRow headIn = dataIn().head();
        String activity_id = headIn.getString("activity_id_");
        // activity_id_ is read before the check, but stopRun throws DataValidateException when it
        // is absent, so the query never runs with a missing id.
        DataValidateException.stopRun(Lang.as("活动代码不允许为空"),
                !headIn.hasValue("activity_id_"));

        BuildQuery f = new BuildQuery(this);
        f.add("select * from %s", "t_vip_activity_registry");
        f.byField("activity_id_", activity_id);
        f.byField("corp_no_", getCorpNo());
        if (headIn.hasValue("SearchText_")) {
            f.byLink(new String[]{"mobile_", "name_", "address_", "title_", "draft_", "remark_", "prize_"},
                    headIn.getString("SearchText_"));
        }
        if (headIn.hasValue("status_")) {
            f.byField("status_", headIn.getInt("status_"));
        }
        f.openReadonly();
        dataOut().appendDataSet(f.dataSet());
        return true;
    }

    /**
     * Returns one member's registration for an activity in the output head, not the body. A
     * missing row is not treated as a failure: the call still returns true with only a message
     * set, so callers must check the head for data.
     */
    public boolean download() throws DataValidateException {
        DataRow headIn = dataIn().head();
        DataValidateException.stopRun(Lang.as("activity_id_ 不允许为空"),
                !headIn.hasValue("activity_id_"));
        String activity_id = headIn.getString("activity_id_");
        DataValidateException.stopRun(Lang.as("user_code_ 不允许为空"),
                !headIn.hasValue("user_code_"));
        String userCode = headIn.getString("user_code_");

        MysqlQuery registry = new MysqlQuery(this);
        registry.add("select * from %s", "t_vip_activity_registry");
        registry.add("where corp_no_='%s'", getCorpNo());
        // Client-supplied values pass through Utils.safeString before they are spliced into the
        // quoted SQL literals, while getCorpNo() is inserted as it is.
        registry.add("and activity_id_='%s'", Utils.safeString(activity_id));
        registry.add("and user_code_='%s'", Utils.safeString(userCode));
        registry.open();

        if (registry.eof()) {
            dataOut().setMessage(Lang.as("会员投稿记录不存在"));
            return true;
        }
        dataOut().head().copyValues(registry.current());
        return true;
    }

    /**
     * Overwrites the contact fields, status_, integral_ and prize_ of an existing registration,
     * then settles points. A status equal to the ordinal of RegistryStatus.已通过 calls
     * SvrIntegral.append with the given integral_, and any other status calls recycleIncome.
     * stopRun aborts before any write when no registration matches.
     */
    public boolean modify() throws DataValidateException {
        DataRow headIn = dataIn().head();
        DataValidateException.stopRun(Lang.as("activity_id_ 不允许为空"),
                !headIn.hasValue("activity_id_"));
        String activityId = headIn.getString("activity_id_");
        DataValidateException.stopRun(Lang.as("user_code_ 不允许为空"),
                !headIn.hasValue("user_code_"));
        String userCode = headIn.getString("user_code_");

        MysqlQuery registry = new MysqlQuery(this);
        registry.add("select * from %s", "t_vip_activity_registry");
        registry.add("where corp_no_='%s'", getCorpNo());
        registry.add("and activity_id_='%s'", Utils.safeString(activityId));
        registry.add("and user_code_='%s'", Utils.safeString(userCode));
        registry.open();
        DataValidateException.stopRun(Lang.as("会员报名记录不存在"), registry.eof());

        // status and integral are read once and used both for the stored row and for the points
        // call, so the row and the points request always agree.
        int status = headIn.getInt("status_");
        int integral = headIn.getInt("integral_");

        registry.edit();
        registry.setValue("mobile_", headIn.getString("mobile_"));
        registry.setValue("name_", headIn.getString("name_"));
        registry.setValue("address_", headIn.getString("address_"));
        registry.setValue("status_", status);
        registry.setValue("integral_",integral);
        registry.setValue("prize_", headIn.getString("prize_"));
        registry.setValue("modify_user_", getUserCode());
        registry.setValue("modify_time_", new Datetime().getDate());
        // The row is posted before the points call, so the registration's UID_ can be read for the
        // order number.
        registry.post();

        int registryId = registry.getInt("UID_");
        // For example, corp 000001, activity 12 and registration UID 345 give order_sn_
        // "activity_000001-12-345". Both branches below send this same number, so repeated modify
        // calls on one registration always use one order number.
        String orderSn = String.format("activity_%s-%s-%s", getCorpNo(), activityId, registryId);
        DataRow headIn1 = DataRow.of("shop_no_", getCorpNo(),
                "user_code_", userCode, "order_sn_", orderSn);
        ServiceSign svr = null;

        // Statuses are stored and compared as enum ordinals, so reordering the RegistryStatus
        // constants would change the meaning of values already saved.
        if (RegistryStatus.已通过.ordinal() == status) {
            headIn1.setValue("integral_", integral);
            headIn1.setValue("remark_",Lang.as("参加活动"));
            svr = DiaoyouServices.SvrIntegral.append.callLocal(this, headIn1);
            // A failed points call returns fail with the service's message, so the caller gets
            // false together with that text.
            if (svr.isFail())
                return fail(svr.message());
        } else {
            svr = DiaoyouServices.SvrIntegral.recycleIncome.callLocal(this, headIn1);
            if (svr.isFail())
                return fail(svr.message());
        }

        return true;
    }

    /**
     * Lists the corporation's activities that have final_ set, either still running or already
     * ended as chosen by effective_, and tags each one with this member's registration. A
     * registered activity takes status_ and integral_ from the registry row. An unregistered one
     * gets status_ "-1" and keeps the activity's own integral_ column.
     */
    public boolean loadActivities() throws DataValidateException {
        DataRow headIn = dataIn().head();
        DataValidateException.stopRun(Lang.as("user_code_ 不允许为空"),
                !headIn.hasValue("user_code_"));
        String userCode = headIn.getString("user_code_");

        MysqlQuery activity = new MysqlQuery(this);
        activity.add("select UID_,corp_no_,title_,content_,start_time_,end_time_,integral_,remark_ from %s", "t_vip_activity_info");
        activity.add("where corp_no_='%s'", getCorpNo());
        activity.add("and final_=%s", true);

        boolean effective = headIn.getBoolean("effective_");
        // When effective_ is true, only published activities whose end time is still ahead are
        // listed. Otherwise ended activities are listed, both published and cancelled, and one
        // whose end_time_ equals now already counts as ended.
        if (effective) {
            activity.add("and end_time_>'%s'", new Datetime().getDate());
            activity.add("and status_=%s", ActivityStatus.已发布.ordinal());
        } else {
            activity.add("and end_time_<='%s'", new Datetime().getDate());
            activity.add("and (status_=%s or status_=%s)", ActivityStatus.已发布.ordinal(), ActivityStatus.已取消.ordinal());
        }
        activity.openReadonly();
        DataSet dataSet = dataOut().appendDataSet(activity);

        // All of this member's registrations across activities are loaded in one query and then
        // matched in memory with locate, instead of running one query per activity.
        MysqlQuery registry = new MysqlQuery(this);
        registry.add("select * from %s", "t_vip_activity_registry");
        registry.add("where corp_no_='%s'", getCorpNo());
        registry.add("and user_code_='%s'", Utils.safeString(userCode));
        registry.open();

        dataSet.first();
        while (dataSet.fetch()) {
            int activityId = dataSet.getInt("UID_");
            // The activity's UID_ is matched against the registration's activity_id_.
            if (registry.locate("activity_id_", activityId)) {
                dataSet.setValue("status_", registry.getInt("status_"));
                dataSet.setValue("integral_", registry.getInt("integral_"));
            } else {
                // -1 cannot collide with a real status, because enum ordinals start at 0.
                dataSet.setValue("status_", "-1");
            }
        }

        return true;
    }

    /**
     * Registers a member after three checks, in this order: the end time has not passed, final_ is
     * set, and the status is not 已取消. A first call inserts a row with status 待审核 and the
     * activity's integral_ as its default points. Later calls refresh only the mobile, name and
     * address, leaving status, points and the submission untouched.
     */
    public boolean join() throws DataValidateException {
        DataRow headIn = dataIn().head();
        DataValidateException.stopRun(Lang.as("activity_id_ 不允许为空"),
                !headIn.hasValue("activity_id_"));
        String activityId = headIn.getString("activity_id_");
        DataValidateException.stopRun(Lang.as("user_code_ 不允许为空"),
                !headIn.hasValue("user_code_"));
        String userCode = headIn.getString("user_code_");

        MysqlQuery activity = new MysqlQuery(this);
        activity.add("select integral_,end_time_,final_,status_ from %s", "t_vip_activity_info");
        activity.add("where corp_no_='%s'", getCorpNo());
        activity.add("and UID_='%s'", Utils.safeString(activityId));
        activity.open();
        DataValidateException.stopRun(Lang.as("活动记录不存在"), activity.eof());

        Datetime endTime = activity.getDatetime("end_time_");
        // compareTo greater than 0 means now is after end_time_, so a request made exactly at the
        // end time is still accepted.
        boolean isTimeOut = new Datetime().compareTo(endTime) > 0;
        if (isTimeOut)
            return fail(Lang.as("活动已过期，无法报名了"));
        boolean activityFinal = activity.getBoolean("final_");
        if (!activityFinal)
            return fail(Lang.as("活动未发布，现无法报名"));

        int status = activity.getInt("status_");
        if (ActivityStatus.已取消.ordinal() == status)
            return fail(Lang.as("活动已取消，无法报名了"));

        MysqlQuery registry = new MysqlQuery(this);
        registry.add("select * from %s", "t_vip_activity_registry");
        registry.add("where activity_id_='%s'", Utils.safeString(activityId));
        registry.add("and corp_no_='%s'", getCorpNo());
        registry.add("and user_code_='%s'", Utils.safeString(userCode));
        registry.open();

        // Only one registration per activity, corporation and user is kept: the lookup decides
        // between insert and update.
        if (registry.eof()) {
            registry.append();
            registry.setValue("activity_id_", activityId);
            registry.setValue("corp_no_", getCorpNo());
            registry.setValue("user_code_", headIn.getString("user_code_"));
            registry.setValue("mobile_", headIn.getString("mobile_"));
            registry.setValue("name_", headIn.getString("name_"));
            registry.setValue("address_", headIn.getString("address_"));
            registry.setValue("status_", RegistryStatus.待审核.ordinal());
            registry.setValue("integral_", activity.getInt("integral_"));
            registry.setValue("create_user_", getUserCode());
            registry.setValue("create_time_", new Datetime().getDate());
            registry.setValue("modify_user_", getUserCode());
            registry.setValue("modify_time_", new Datetime().getDate());
            registry.post();
        } else {
            registry.edit();
            registry.setValue("mobile_", headIn.getString("mobile_"));
            registry.setValue("name_", headIn.getString("name_"));
            registry.setValue("address_", headIn.getString("address_"));
            registry.setValue("modify_user_", getUserCode());
            registry.setValue("modify_time_", new Datetime().getDate());
            registry.post();
        }

        return true;
    }

    /**
     * Stores the submission title and body on an existing registration. join must have created the
     * row first, otherwise stopRun fails. Only title_ and draft_ change; the status and the
     * modify_user_ and modify_time_ columns keep their values.
     */
    public boolean draft() throws DataValidateException {
        DataRow headIn = dataIn().head();
        // 活动id
        DataValidateException.stopRun(Lang.as("activity_id_ 不允许为空"),
                !headIn.hasValue("activity_id_"));
        String activityId = headIn.getString("activity_id_");
        // 用户代码user_code_
        DataValidateException.stopRun(Lang.as("user_code_ 不允许为空"),
                !headIn.hasValue("user_code_"));
        String userCode = headIn.getString("user_code_");
        // 会员投稿-标题
        DataValidateException.stopRun(Lang.as("title_ 不允许为空"),
                !headIn.hasValue("title_"));
        String title = headIn.getString("title_");
        // 会员投稿-正文内容
        DataValidateException.stopRun(Lang.as("draft_ 不允许为空"),
                !headIn.hasValue("draft_"));
        String draft = headIn.getString("draft_");

        MysqlQuery registry = new MysqlQuery(this);
        registry.add("select * from %s", "t_vip_activity_registry");
        registry.add("where corp_no_='%s'", getCorpNo());
        registry.add("and activity_id_='%s'", Utils.safeString(activityId));
        registry.add("and user_code_='%s'", Utils.safeString(userCode));
        registry.open();
        DataValidateException.stopRun(Lang.as("会员报名记录不存在"), registry.eof());

        registry.edit();
        registry.setValue("title_", title);
        registry.setValue("draft_", draft);
        registry.post();

        return true;
    }

    /**
     * Adds one image URL to a member's submission for an activity.
     */
    public boolean addFile() throws DataValidateException {
        DataRow headIn = dataIn().head();
        // 活动id
        DataValidateException.stopRun(Lang.as("activity_id_ 不允许为空"),
                !headIn.hasValue("activity_id_"));
        String activityId = headIn.getString("activity_id_");
        // 用户代码user_code_
        DataValidateException.stopRun(Lang.as("user_code_ 不允许为空"),
                !headIn.hasValue("user_code_"));
        String userCode = headIn.getString("user_code_");
        // 图片存储路径
        DataValidateException.stopRun(Lang.as("oss_url_ 不允许为空"),
                !headIn.hasValue("oss_url_"));
        String oss_url = headIn.getString("oss_url_");

        MysqlQuery files = new MysqlQuery(this);
        files.add("select * from %s", "t_vip_activity_file");
        files.add("where activity_id_='%s'", Utils.safeString(activityId));
        files.add("and corp_no_='%s'", getCorpNo());
        files.add("and user_code_='%s'", Utils.safeString(userCode));
        files.open();
        // The cap counts rows already stored for this member and activity: with four rows the
        // insert goes ahead, and with five the call fails before any insert.
        if(files.size()>=5)
            return fail(Lang.as("图片数量已达到上限"));

        files.append();
        files.setValue("activity_id_", activityId);
        files.setValue("corp_no_", getCorpNo());
        files.setValue("user_code_", userCode);
        files.setValue("oss_url_", oss_url);
        files.setValue("create_user_", getUserCode());
        files.setValue("create_time_", new Datetime().getDate());
        files.setValue("modify_user_", getUserCode());
        files.setValue("modify_time_", new Datetime().getDate());
        files.post();

        return true;
    }

    /**
     * Removes an image row only when its UID_ matches file_id_ and it also belongs to the given
     * activity, corporation and user. When nothing matches, nothing is deleted and the call still
     * returns true.
     */
    public boolean deleteFile() throws DataValidateException {
        DataRow headIn = dataIn().head();
        // 活动id
        DataValidateException.stopRun(Lang.as("activity_id_ 不允许为空"),
                !headIn.hasValue("activity_id_"));
        String activityId = headIn.getString("activity_id_");
        // 用户代码user_code_
        DataValidateException.stopRun(Lang.as("user_code_ 不允许为空"),
                !headIn.hasValue("user_code_"));
        String userCode = headIn.getString("user_code_");
        // 文件id
        DataValidateException.stopRun(Lang.as("file_id_ 不允许为空"),
                !headIn.hasValue("file_id_"));
        String file_id = headIn.getString("file_id_");

        MysqlQuery files = new MysqlQuery(this);
        files.add("select * from %s", "t_vip_activity_file");
        files.add("where activity_id_='%s'", Utils.safeString(activityId));
        files.add("and corp_no_='%s'", getCorpNo());
        files.add("and user_code_='%s'", Utils.safeString(userCode));
        files.add("and UID_='%s'", Utils.safeString(file_id));
        files.open();

        while (files.fetch())
            files.delete();

        return true;
    }

    /**
     * Returns the member's image rows for one activity in the output body. The query sets no
     * ordering.
     */
    public boolean loadFiles() throws DataValidateException {
        DataRow headIn = dataIn().head();
        // 活动id
        DataValidateException.stopRun(Lang.as("activity_id_ 不允许为空"),
                !headIn.hasValue("activity_id_"));
        String activityId = headIn.getString("activity_id_");
        // 用户代码user_code_
        DataValidateException.stopRun(Lang.as("user_code_ 不允许为空"),
                !headIn.hasValue("user_code_"));
        String userCode = headIn.getString("user_code_");

        MysqlQuery files = new MysqlQuery(this);
        files.add("select * from %s", "t_vip_activity_file");
        files.add("where activity_id_='%s'", Utils.safeString(activityId));
        files.add("and corp_no_='%s'", getCorpNo());
        files.add("and user_code_='%s'", Utils.safeString(userCode));
        files.openReadonly();
        dataOut().appendDataSet(files);

        return true;
    }
}
