/*
 * Seeds two anglers (I14F1, I14F2) with points records, app logins and fishing gear under shop
 * 911001. It then drives the points ledger, points summary, login history and equipment pages
 * through TestApp.page and checks the HTML each one returns. All seed rows are inserted once in
 * start, so every test reads the same data. Only the equipment test changes that data, by auditing
 * a rod, which writes a points row. Several checks read a result message from a later request to
 * the same form, so the order of page calls inside a test matters.
 */
package com.sytenix.retail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sytenix.TestApp;

import cn.cerc.db.mysql.MysqlQuery;

class FishingAppTest {

    @BeforeAll
    static void start() throws Exception {
        TestApp.start();
        TestApp.sql("insert into t_diaoyou_user (user_code_, name_, mobile_) values ('I14F1', '十四渔甲', '13914140031'),"
                + " ('I14F2', '十四渔乙', '13914140032')");
        // Read through the ledger checks, category 0 rows are earned points and category 1 rows
        // are spent points: I14F1 earns 100 on 2014-05-01 and spends 30 on 2014-06-01, and I14F2
        // earns 500.
        TestApp.sql("insert into t_diaoyou_integral (shop_no_, user_code_, category_, integral_, order_sn_, remark_, create_time_)"
                + " values ('911001', 'I14F1', 0, 100, 'I14SO1', '十四购物', '2014-05-01 10:00:00'), ('911001', 'I14F1', 1, 30,"
                + " 'I14SO2', '十四抵扣', '2014-06-01 10:00:00'), ('911001', 'I14F2', 0, 500, 'I14SO3', '十四大单', '2014-05-02 10:00:00')");
        TestApp.sql("insert into t_diaoyou_login (shop_no_, user_code_, clientIP_, City_, LoginTime_) values ('911001', 'I14F1',"
                + " '10.14.0.1', '十四城', '2014-05-01 08:00:00'), ('911001', 'I14F1', '10.14.0.2', '十四镇', '2014-05-03 08:00:00'),"
                + " ('911001', 'I14F2', '10.14.0.3', '十四乡', '2014-05-02 08:00:00')");
        // I14F1's rod is self-registered and not final, so it is the one the audit list shows. Its
        // reel is final and carries part code I14P2. The float belongs to I14F2, has no part code
        // and is in another category.
        TestApp.sql("insert into t_diaoyou_material (shop_no_, user_code_, category_, part_code_, desc_, spec_, price_, self_,"
                + " final_, remark_) values ('911001', 'I14F1', '钓竿类', 'I14P1', '十四号竿', '3.6米', 199, 1, 0, '自登记'),"
                + " ('911001', 'I14F1', '渔轮类', 'I14P2', '十四号轮', '2000型', 299, 0, 1, '下单'),"
                + " ('911001', 'I14F2', '浮漂类', '', '十四号漂', '', 20, 1, 0, '自登记')");
    }

    @Test
    void pointsLedgerFromTheMall() throws Exception {
        // The May range holds only I14SO1, yet the totals still read earned 100, spent 30 and
        // available 70 (100 − 30). The totals therefore cover all records, while the listed rows
        // follow the dates.
        String page = TestApp.page("/forms/FrmDiaoyouIntergral?code=I14F1&mobile=13914140031&TBDate_From=2014-01-01&TBDate_To=2014-05-31", false);
        assertTrue(page.contains("用户编号：I14F1") && page.contains("收入积分：100") && page.contains("消费积分：30")
                && page.contains("可用积分：70") && page.contains("I14SO1") && !page.contains("I14SO2"), page);
        page = TestApp.page("/forms/FrmDiaoyouIntergral?code=I14F1&mobile=13914140031&TBDate_From=2014-06-01&TBDate_To=2014-06-30", false);
        // June holds only the spend I14SO2, which is shown as -30.
        assertTrue(page.contains("-30") && page.contains("十四抵扣") && !page.contains("I14SO1"), page);
        // A mobile number with no angler behind it gives a message instead of a ledger.
        page = TestApp.page("/forms/FrmDiaoyouIntergral?code=X&mobile=13914149999", false);
        assertTrue(page.contains("手机号 13914149999 不是钓友"), page);
    }

    @Test
    void pointsPerMemberAndTheirRecords() throws Exception {
        // Both seeded anglers match the text. I14F2, with 500 earned, is expected above I14F1,
        // with 100. I14F1's row reads 100, 30, 70 and links to its detail list.
        String page = TestApp.page("/forms/FrmVipIntegral", false, "SearchText_", "十四渔");
        assertTrue(page.contains("十四渔乙") && page.indexOf("十四渔乙") < page.indexOf("十四渔甲")
                && page.contains("<td>100</td><td>30</td><td>70</td>") && page.contains("FrmVipIntegral.list?userCode=I14F1"), page);
        // An empty category_ lists both kinds of record; category_ 1 below keeps only the spend.
        page = TestApp.page("/forms/FrmVipIntegral.list?userCode=I14F1", false, "category_", "", "SearchText_", "");
        assertTrue(page.contains("钓友积分明细") && page.contains("I14SO1") && page.contains("I14SO2"), page);
        page = TestApp.page("/forms/FrmVipIntegral.list?userCode=I14F1", false, "category_", "1", "SearchText_", "");
        assertTrue(page.contains("I14SO2") && !page.contains("I14SO1"), page);
        assertTrue(TestApp.page("/forms/FrmVipIntegral.list?userCode=", false).contains("钓友代码不允许为空"));
    }

    @Test
    void appLoginsPerMemberAndInDetail() throws Exception {
        // In May I14F1 logged in twice (05-01 and 05-03), so its row counts 2. Its detail link
        // carries the same date range, with & escaped as &amp; in the HTML.
        String page = TestApp.page("/forms/FrmVipLoginHistory", false, "date_from_", "2014-05-01", "date_to_", "2014-05-31",
                "SearchText_", "十四渔");
        assertTrue(page.contains("<td>十四渔甲</td><td>13914140031</td><td>2</td>") && page.contains("<td>十四渔乙</td>")
                && page.contains("FrmVipLoginHistory.list?userCode=I14F1&amp;dateFrom=2014-05-01&amp;dateTo=2014-05-31"), page);
        page = TestApp.page("/forms/FrmVipLoginHistory.list?userCode=I14F1&dateFrom=2014-05-01&dateTo=2014-05-31", false);
        // The detail shows only I14F1's logins: its first IP and the city of its second login, but
        // not I14F2's 10.14.0.3.
        assertTrue(page.contains("10.14.0.1") && page.contains("十四镇") && !page.contains("10.14.0.3"), page);
        assertTrue(TestApp.page("/forms/FrmVipLoginHistory.list?userCode=I14F1&dateFrom=&dateTo=2014-05-02", false)
                .contains("起始时间不允许为空"));
    }

    @Test
    void equipmentListedAuditedAndRewarded() throws Exception {
        String page = TestApp.page("/forms/FrmVipMaterial", false, "SearchText_", "十四渔");
        // I14F1 owns two pieces of gear, hence the count 2.
        assertTrue(page.contains("<td>十四渔甲</td><td>13914140031</td><td>2</td>"), page);
        page = TestApp.page("/forms/FrmVipMaterial.list?userCode=I14F1", false, "category_", "", "SearchText_", "", "self_", "");
        // Only the reel has a part code, so only the reel links to PartInfo.
        assertTrue(page.contains("十四号竿") && page.contains("十四号轮") && page.contains("PartInfo?code=I14P2"), page);
        page = TestApp.page("/forms/FrmVipMaterial.auditList", false, "category_", "钓竿类");
        // The (?s) flag lets .* cross line breaks, so the whole page collapses to the digits after
        // materialId= in the link that ends with '>内容.
        String id = page.replaceAll("(?s).*materialId=(\\d+)'>内容.*", "$1");
        // Filtering by 钓竿类 leaves only the rod: the float is in another category and the reel is
        // already final.
        assertTrue(page.contains("十四号竿") && !page.contains("十四号漂") && !page.contains("十四号轮"), page);

        // 1001 is one above the allowed range of 0 to 1000.
        page = TestApp.page("/forms/FrmVipMaterial.audit?userCode=I14F1&materialId=" + id, false, "opera", "save", "integral_", "1001");
        assertTrue(page.contains("奖励积分须为 0 到 1000 的整数"), page);
        TestApp.page("/forms/FrmVipMaterial.audit?userCode=I14F1&materialId=" + id, false, "opera", "save", "integral_", "200");
        // The success message appears on the next plain visit to the audit form, not in the save
        // response.
        assertTrue(TestApp.page("/forms/FrmVipMaterial.audit", false).contains("修改成功"));
        MysqlQuery points = new MysqlQuery(TestApp.HANDLE);
        // The reward is booked under order_sn_ material_ plus the material id, so the id read
        // above ties this row to the audit.
        points.add("select integral_ from t_diaoyou_integral where user_code_='I14F1' and order_sn_='material_" + id + "'");
        points.openReadonly();
        assertEquals(200, points.getInt("integral_"));
        // Once audited, the rod leaves the audit list even with no category filter.
        assertFalse(TestApp.page("/forms/FrmVipMaterial.auditList", false, "category_", "").contains("十四号竿"));
    }
}
