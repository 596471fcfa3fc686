/*
 * Manages member activity records in t_vip_activity_info, always limited to the caller's corp_no_,
 * through five service methods that read their parameters from the dataIn head and write results
 * to dataOut. search lists activities and adds a registration count from t_vip_activity_registry
 * to each row, append inserts a record, download returns one record, and modify rewrites one.
 * audit flips a record's final_ flag, and modify refuses to run while final_ is true, so audit
 * must be called a second time before the activity can be edited again. Validation failures stop
 * through DataValidateException, and a few checks return fail instead.
 */
package com.sytenix.retail.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.security.SecurityPolice;

import com.sytenix.cus.config.ActivityStatus;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * 会员活动管理
 */
@Component
@Scope("prototype")
public class SvrVipActivityInfo extends CustomService {

    /**
     * 查询活动信息
     *
     * @return dataIn: head SearchText_,status_
     * dataOut: dataset 活动列表及报名人数 number_
     */
    public boolean search() {
        DataRow head = this.dataIn().head();
        BuildQuery builder = new BuildQuery(this);
        // Every query here is tied to corp_no_, so an activity of another corp is never listed
        // even when the search text matches it.
        builder.add("select * from %s", "t_vip_activity_info");
        builder.byField("corp_no_", this.getCorpNo());
        // byLink matches the one search text against all four columns. The status_ filter is added
        // only when it is given, so an empty head returns all activities of the corp.
        if (head.hasValue("SearchText_"))
            builder.byLink(new String[]{"title_", "content_", "leader_", "remark_"},
                    head.getString("SearchText_"));
        if (head.hasValue("status_")) {
            builder.byField("status_", head.getInt("status_"));
        }
        // The result rows are appended to dataOut before counting, so the loop below walks the
        // output rows and annotates them in place.
        builder.openReadonly();
        this.dataOut().appendDataSet(builder.dataSet());

        // 统计每个活动的报名人数
        while (dataOut().fetch()) {
            // The activity's UID_ is the value that registrations reference through activity_id_.
            String activity_id = dataOut().getString("UID_");

            // One count query runs for each listed activity, so listing N activities costs N extra
            // queries.
            MysqlQuery query3 = new MysqlQuery(this);
            query3.add("select count(*) as number_ from %s", "t_vip_activity_registry");
            query3.add("where activity_id_=%s", activity_id);
            query3.openReadonly();

            // count(*) always yields one row, so an activity with no registrations gets number_ 0
            // rather than being left empty.
            dataOut().setValue("number_", query3.getInt("number_"));
        }


        return true;
    }

    /**
     * 新增活动信息
     *
     * @return dataIn: head code_, title_, content_, leader_, integral_, start_time_, end_time_, remark_
     * dataOut:
     */
    public boolean append() throws DataValidateException {
        DataRow head = this.dataIn().head();

        MysqlQuery query = new MysqlQuery(this);
        query.add("select * from %s", "t_vip_activity_info");
        query.add("where corp_no_='%s'", this.getCorpNo());
        // A maximum of 0 opens the table with its columns but no rows, which gives a structure to
        // append into without loading existing records.
        query.setMaximum(0);
        query.open();

        // The checks run in this order, so a head that lacks both start_time_ and title_ reports
        // the start time first, and no row is written until all four checks pass.
        DataValidateException.stopRun(Lang.as("开始时间 不允许为空"), !head.hasValue("start_time_"));
        String start_time = head.getString("start_time_");
        DataValidateException.stopRun(Lang.as("截止时间 不允许为空"), !head.hasValue("end_time_"));
        String end_time = head.getString("end_time_");
        DataValidateException.stopRun(Lang.as("活动标题 不允许为空"), !head.hasValue("title_"));
        String title = head.getString("title_");
        DataValidateException.stopRun(Lang.as("活动内容 不允许为空"), !head.hasValue("content_"));
        String content = head.getString("content_");

        query.append();
        query.setValue("corp_no_", this.getCorpNo());
        query.setValue("code_", head.getString("code_"));
        query.setValue("title_", title);
        query.setValue("content_", content);
        query.setValue("leader_", head.getString("leader_"));
        query.setValue("integral_", head.getInt("integral_"));
        // A new activity always starts at the ordinal of 待发布. Status is stored as the enum
        // ordinal, so reordering the ActivityStatus constants would change what the stored numbers
        // mean.
        query.setValue("status_", ActivityStatus.待发布.ordinal());
        query.setValue("start_time_", start_time);
        query.setValue("end_time_", end_time);
        query.setValue("remark_", head.getString("remark_"));
        query.setValue("create_time_", new Datetime().getDate());
        query.setValue("create_user_", this.getUserCode());
        query.setValue("modify_time_", new Datetime().getDate());
        query.setValue("modify_user_", this.getUserCode());
        // A new record starts unaudited, and only audit changes final_ afterwards.
        query.setValue("final_", false);
        query.post();

        return true;
    }

    /**
     * 下载活动信息
     *
     * @return dataIn: head UID_
     * dataOut: head UID_, title_, content_, leader_, integral_, status_, start_time_, end_time_, remark_
     */
    public boolean download() throws DataValidateException {
        DataRow head = this.dataIn().head();

        DataValidateException.stopRun(Lang.as("id 不允许为空"), !head.hasValue("UID_"));
        String id = head.getString("UID_");

        MysqlQuery query = new MysqlQuery(this);
        query.add("select * from %s", "t_vip_activity_info");
        query.add("where corp_no_='%s'", this.getCorpNo());
        // UID_ comes from the caller, so it goes through Utils.safeString before being placed
        // inside the quotes.
        query.add("and UID_='%s'", Utils.safeString(id));
        query.open();

        DataValidateException.stopRun(Lang.as("活动记录不存在"), query.eof());

        // Every column of the found row is copied into the output head, including final_,
        // create_time_ and the audit fields.
        this.dataOut().head().copyValues(query.current());

        return true;
    }

    /**
     * 修改活动信息
     *
     * @return dataIn: head UID_，code_, title_, content_, leader_, integral_, status_, start_time_, end_time_, remark_
     * dataOut:
     */
    public boolean modify() throws DataValidateException {
        DataRow head = this.dataIn().head();

        DataValidateException.stopRun(Lang.as("id 不允许为空"), !head.hasValue("UID_"));
        String id = head.getString("UID_");

        MysqlQuery query = new MysqlQuery(this);
        query.add("select * from %s", "t_vip_activity_info");
        query.add("where corp_no_='%s'", this.getCorpNo());
        query.add("and UID_='%s'", Utils.safeString(id));
        query.open();

        // Existence is checked before final_ is read, because an empty result has no row to read
        // the flag from.
        DataValidateException.stopRun(Lang.as("活动记录不存在"), query.eof());
        // 审核通过的活动不允许修改，需要先进行反审核
        DataValidateException.stopRun(Lang.as("活动已审核，不允许修改，请先反审核"), query.getBoolean("final_"));

        DataValidateException.stopRun(Lang.as("开始时间 不允许为空"), !head.hasValue("start_time_"));
        String start_time = head.getString("start_time_");
        DataValidateException.stopRun(Lang.as("截止时间 不允许为空"), !head.hasValue("end_time_"));
        String end_time = head.getString("end_time_");
        DataValidateException.stopRun(Lang.as("活动标题 不允许为空"), !head.hasValue("title_"));
        String title = head.getString("title_");
        DataValidateException.stopRun(Lang.as("活动内容 不允许为空"), !head.hasValue("content_"));
        String content = head.getString("content_");
        // Unlike append, modify requires integral_ to be present.
        DataValidateException.stopRun(Lang.as("奖励积分 不允许为空"), !head.hasValue("integral_"));
        int integral = head.getInt("integral_");

        query.edit();
        query.setValue("code_", head.getString("code_"));
        query.setValue("title_", title);
        query.setValue("content_", content);
        query.setValue("integral_", integral);
        query.setValue("leader_", head.getString("leader_"));
        // status_ is written straight from the caller's value. This is how an activity reaches the
        // 已发布 ordinal that audit requires.
        query.setValue("status_", head.getInt("status_"));
        query.setValue("start_time_", start_time);
        query.setValue("end_time_", end_time);
        query.setValue("remark_", head.getString("remark_"));
        query.setValue("modify_time_", new Datetime().getDate());
        query.setValue("modify_user_", this.getUserCode());
        query.post();

        return true;
    }

    /**
     * 审核活动（切换审核状态）
     *
     * @return dataIn: head UID_
     * dataOut:
     */
    public boolean audit() throws DataValidateException {
        // The permission check runs before any input is read, so a caller without the finish right
        // on other.vipcard.manage gets fail even when UID_ is missing.
        boolean vipFinal = SecurityPolice.check(this, "other.vipcard.manage", "finish");
        if (!vipFinal)
            return fail(Lang.as("对不起，你没有会员管理的审核权限，无法对活动进行审核操作"));

        DataRow head = this.dataIn().head();

        DataValidateException.stopRun(Lang.as("id 不允许为空"), !head.hasValue("UID_"));
        String id = head.getString("UID_");

        MysqlQuery query = new MysqlQuery(this);
        query.add("select * from %s", "t_vip_activity_info");
        query.add("where corp_no_='%s'", this.getCorpNo());
        query.add("and UID_='%s'", Utils.safeString(id));
        query.open();

        DataValidateException.stopRun(Lang.as("活动记录不存在"), query.eof());

        int status = query.getInt("status_");
        // Only an activity whose stored status equals the 已发布 ordinal can be audited or
        // un-audited.
        if (ActivityStatus.已发布.ordinal() != status)
            return fail(Lang.as("活动不是已发布状态不允许进行审核操作"));

        boolean activityFinal = query.getBoolean("final_");


        query.edit();
        // final_ is toggled rather than set. Calling audit on an audited activity turns true back
        // into false, and that lets modify run again.
        query.setValue("final_", !activityFinal);
        query.setValue("modify_time_", new Datetime().getDate());
        query.setValue("modify_user_", this.getUserCode());
        query.post();

        return true;
    }

}
