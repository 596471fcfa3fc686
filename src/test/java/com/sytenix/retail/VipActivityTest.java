/*
 * Runs member activities through the FrmVipActivityInfo pages and the SvrVipActivityRegistry
 * service. Staff publish, edit, audit and push activities; members join, draft, attach images, and
 * have their entries reviewed with points. Activities are created through the page by append and
 * found again by title through SvrVipActivityInfo.search. app calls registry methods in-process,
 * and query reads tables directly to check what was stored. A result message is read from the page
 * visited after an action, so the order of visits matters.
 */
package com.sytenix.retail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sytenix.TestApp;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.client.ServiceSign;
import site.diteng.common.sign.CrmServices;

class VipActivityTest {

    @BeforeAll
    static void start() throws Exception {
        TestApp.start();
    }

    /** Adds an activity through the page and answers its id. */
    private static String append(String title, String endTime) throws Exception {
        // Every added activity starts on 2014-01-01 and carries 10 points; its content wraps the
        // title in a paragraph.
        TestApp.page("/forms/FrmVipActivityInfo.append", false, "opera", "save", "start_time_", "2014-01-01", "end_time_",
                endTime, "title_", title, "content_", "<p>" + title + "内容</p>", "integral_", "10", "leader_", "十四");
        // Reads UID_ from the current row of the title search, so each title used here is unique.
        return CrmServices.SvrVipActivityInfo.search.callLocal(TestApp.HANDLE, DataRow.of("SearchText_", title)).dataOut()
                .getString("UID_");
    }

    private static DataSet query(String sql) {
        MysqlQuery query = new MysqlQuery(TestApp.HANDLE);
        query.add(sql);
        query.openReadonly();
        return query;
    }

    private static ServiceSign app(String method, Object... values) {
        // Calls the named SvrVipActivityRegistry method in-process, with the values taken as
        // name/value pairs by DataRow.of.
        return new ServiceSign("SvrVipActivityRegistry." + method).callLocal(TestApp.HANDLE, DataRow.of(values));
    }

    @Test
    void activitiesAddedEditedAuditedAndPushed() throws Exception {
        // An empty title is refused.
        String page = TestApp.page("/forms/FrmVipActivityInfo.append", false, "opera", "save", "start_time_", "2014-01-01",
                "end_time_", "2099-12-31", "title_", "", "content_", "x");
        assertTrue(page.contains("活动标题 不允许为空"), page);
        String id = append("十四号冬钓赛", "2099-12-31");
        // This activity ends on 2014-11-30, so it is already past when it is pushed below.
        String old = append("十四号秋钓赛", "2014-11-30");
        page = TestApp.page("/forms/FrmVipActivityInfo", false, "status_", "", "SearchText_", "十四号");
        // The listing carries the success message of the last append and shows the new activities
        // as 待发布.
        assertTrue(page.contains("活动发布成功") && page.contains("十四号冬钓赛内容") && page.contains("十四号秋钓赛")
                && page.contains("FrmVipActivityInfo.modify?id=" + id) && page.contains("待发布"), page);

        // Auditing an activity that is not yet published fails; the reason shows on the modify
        // page.
        TestApp.page("/forms/FrmVipActivityInfo.audit?id=" + id, false);
        assertTrue(TestApp.page("/forms/FrmVipActivityInfo.modify?id=" + id, false).contains("活动不是已发布状态不允许进行审核操作"));
        // Setting status_ 1 publishes the activity and raises its points to 15.
        TestApp.page("/forms/FrmVipActivityInfo.modify?id=" + id, false, "opera", "save", "status_", "1", "start_time_",
                "2014-01-01", "end_time_", "2099-12-31", "title_", "十四号冬钓赛", "content_", "<p>新</p>", "integral_", "15");
        page = TestApp.page("/forms/FrmVipActivityInfo.modify", false);
        assertTrue(page.contains("保存成功") && page.contains("<option value=\"1\" selected>已发布") && page.contains("value=\"15\""), page);

        // Now that the activity is published, the audit goes through.
        TestApp.page("/forms/FrmVipActivityInfo.audit?id=" + id, false);
        page = TestApp.page("/forms/FrmVipActivityInfo.modify", false);
        assertTrue(page.contains("修改成功") && page.contains("审核状态：已审核"), page);
        // an audited activity is not to be changed
        page = TestApp.page("/forms/FrmVipActivityInfo.modify?id=" + id, false, "opera", "save", "status_", "1", "start_time_",
                "2014-01-01", "end_time_", "2099-12-31", "title_", "改名", "content_", "x", "integral_", "15");
        assertTrue(page.contains("活动已审核，不允许修改，请先反审核"), page);

        // Pushing writes a message row that holds the activity title.
        TestApp.page("/forms/FrmVipActivityInfo.push?activityId=" + id, false);
        assertTrue(TestApp.page("/forms/FrmVipActivityInfo.modify", false).contains("推送成功"));
        assertEquals("十四号冬钓赛", query("select message_ from t_diaoyou_message where activity_id_=" + id).getString("message_"));
        // The expired activity is not pushed.
        TestApp.page("/forms/FrmVipActivityInfo.push?activityId=" + old, false);
        assertTrue(TestApp.page("/forms/FrmVipActivityInfo.modify", false).contains("活动已过期，不支持推送"));
    }

    @Test
    void submissionsFromTheAppReviewedWithPoints() throws Exception {
        String id = append("十四号投稿赛", "2099-12-31");
        // Publishes and audits the activity directly in the table, without going through the
        // pages.
        TestApp.sql("update t_vip_activity_info set status_=1, final_=1 where UID_=" + id);
        String ended = append("十四号今日止", "2014-01-02");
        // end_time_ is set to today, which already counts as expired for joining.
        TestApp.sql("update t_vip_activity_info set status_=1, final_=1, end_time_=curdate() where UID_=" + ended);
        assertTrue(app("join", "activity_id_", id, "user_code_", "I14J1", "mobile_", "13914140021", "name_", "十四投甲",
                "address_", "十四路1号").isOk());
        assertTrue(app("join", "activity_id_", id, "user_code_", "I14J2", "mobile_", "13914140022", "name_", "十四投乙").isOk());
        // Joining the activity that ends today is refused.
        assertEquals("活动已过期，无法报名了", app("join", "activity_id_", ended, "user_code_", "I14J1").message());
        // The draft title contains < and >, which the registry page below shows escaped.
        assertTrue(app("draft", "activity_id_", id, "user_code_", "I14J1", "title_", "十四<冬>钓", "draft_", "钓到大鱼").isOk());
        // Five images are accepted; the sixth hits the limit.
        for (int i = 1; i <= 5; i++)
            assertTrue(app("addFile", "activity_id_", id, "user_code_", "I14J1", "oss_url_", "img" + i + ".png").isOk());
        assertEquals("图片数量已达到上限", app("addFile", "activity_id_", id, "user_code_", "I14J1", "oss_url_", "img6.png").message());
        // Deletes img2 by its row id, so the modify page below shows img1 but not img2.
        String file = query("select UID_ from t_vip_activity_file where oss_url_='img2.png' and activity_id_=" + id).getString("UID_");
        assertTrue(app("deleteFile", "activity_id_", id, "user_code_", "I14J1", "file_id_", file).isOk());

        // status_ is 0 for a member who joined and -1 for a user who did not.
        DataSet list = app("loadActivities", "user_code_", "I14J1", "effective_", true).dataOut();
        assertTrue(list.locate("UID_", id) && list.getInt("status_") == 0, list.json());
        list = app("loadActivities", "user_code_", "I14NOBODY", "effective_", true).dataOut();
        assertTrue(list.locate("UID_", id) && list.getInt("status_") == -1, list.json());
        // an activity ending today is among the past ones
        assertTrue(app("loadActivities", "user_code_", "I14J1", "effective_", false).dataOut().locate("UID_", ended));

        String page = TestApp.page("/forms/FrmVipActivityRegistry?activityId=" + id, false, "status_", "", "SearchText_", "");
        assertTrue(page.contains("13914140021") && page.contains("13914140022") && page.contains("十四&lt;冬&gt;钓")
                && page.contains("FrmVipActivityRegistry.article?activityId=" + id + "&userCode=I14J1"), page);
        // Picks I14J1's entry. The review posts below name no entry and act on this one.
        page = TestApp.page("/forms/FrmVipActivityRegistry.modify?activityId=" + id + "&userCode=I14J1", false);
        assertTrue(page.contains("img1.png") && !page.contains("img2.png") && page.contains("十四路1号"), page);

        // Points from a review are stored with order_sn_ activity_911001-<id>-…, matched here by
        // that prefix.
        String points = "select integral_ from t_diaoyou_integral where user_code_='I14J1' and order_sn_ like 'activity_911001-" + id + "-%'";
        // review[3] is the status_ value and review[9] the points value; both are changed in place
        // below.
        String[] review = {"opera", "save", "status_", "1", "mobile_", "13914140021", "name_", "十四投甲", "integral_", "20", "prize_", "鱼竿"};
        TestApp.page("/forms/FrmVipActivityRegistry.modify", false, review);
        assertTrue(TestApp.page("/forms/FrmVipActivityRegistry.modify", false).contains("修改成功"));
        assertEquals(20, query(points).getInt("integral_"));
        // Raising the points to 25 updates the existing row instead of adding another.
        review[9] = "25";
        TestApp.page("/forms/FrmVipActivityRegistry.modify", false, review);
        assertEquals(1, query(points).size());
        assertEquals(25, query(points).getInt("integral_"));
        // Status 2 removes the points row.
        review[3] = "2";
        TestApp.page("/forms/FrmVipActivityRegistry.modify", false, review);
        assertEquals(0, query(points).size());

        // The article shows the member's draft text.
        page = TestApp.page("/forms/FrmVipActivityRegistry.article?activityId=" + id + "&userCode=I14J1", false);
        assertTrue(page.contains("钓到大鱼"), page);
        // Without userCode, the article is refused.
        assertTrue(TestApp.page("/forms/FrmVipActivityRegistry.article?activityId=" + id, false).contains("钓友代码不允许为空"));
    }
}
