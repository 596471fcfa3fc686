/*
 * Exercises the customer repayment plan screens and the service that marks due plans finished from
 * receipts. The append helper posts a plan and returns its generated Code_ by looking up the
 * summary, and plan reads one column of a plan by its code. One test runs validation, a search by
 * pay-date window, edit, take effect, revoke, an unknown code and delete. The other marks a plan
 * finished by ticking it, then lets SvrCusRepayPlan.updateRepayPlan settle past-due plans against
 * receipts.
 */
package com.sytenix.cus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sytenix.TestApp;

class FrmCusRepayPlanTest {

    @BeforeAll
    static void start() throws Exception {
        TestApp.start();
        TestApp.sql("insert ignore into cusinfo (CorpNo_, Code_, ShortName_, Name_, SalesCode_) values"
                + " ('911001', '7R01', '七回甲', '七回甲公司', '91100101'), ('911001', '7R02', '七回乙', '七回乙公司', '91100101')");
    }

    /**
     * Summaries must be unique across t_cus_repay_plan, because the new code is found by summary
     * text alone.
     */
    private static String append(String cusCode, String payDate, String summary, String amount) throws Exception {
        TestApp.page("/forms/FrmCusRepayPlan.append", false, "opera", "append", "CusCode_", cusCode, "PayDate_", payDate,
                "Summary_", summary, "Amount_", amount, "Remark_", "");
        return TestApp.value("select Code_ from t_cus_repay_plan where Summary_='" + summary + "'");
    }

    /**
     * field is placed in the SQL as a column name, and a code with no row yields null, which the
     * delete check relies on.
     */
    private static String plan(String code, String field) throws Exception {
        return TestApp.value("select " + field + " from t_cus_repay_plan where Code_='" + code + "'");
    }

    @Test
    void addListEditConfirmRevokeAndDelete() throws Exception {
        String page = TestApp.page("/forms/FrmCusRepayPlan.append", false, "opera", "append", "CusCode_", "7R01",
                "PayDate_", "2026-01-10", "Summary_", "", "Amount_", "1");
        assertTrue(page.contains("摘要不允许为空！"), page);
        String first = append("7R01", "2026-01-10", "七回首期", "100");
        String second = append("7R02", "2026-02-20", "七回二期", "200");

        // The February 2026 window keeps the second plan (2026-02-20) and drops the first
        // (2026-01-10), though both summaries match 七回.
        page = TestApp.page("/forms/FrmCusRepayPlan", false, "submit", "search", "SearchText_", "七回", "PayFrom_",
                "2026-02-01", "PayTo_", "2026-02-28", "Finish_", "", "Final_", "");
        assertTrue(page.contains("FrmCusRepayPlan.modify?code=" + second) && !page.contains(first), page);

        // Posting modify with code and fields saves the edit and re-renders the form holding the
        // new summary.
        page = TestApp.page("/forms/FrmCusRepayPlan.modify", false, "code", first, "opera", "modify", "CusCode_", "7R01",
                "PayDate_", "2026-01-11", "Summary_", "七回首期改", "Amount_", "120");
        assertTrue(page.contains("保存成功！") && page.contains("value=\"七回首期改\""), page);
        // opera 1 makes the plan take effect; the form then shows the effective message, offers 撤销
        // and hides 保存. opera 0 revokes it and sets Final_ back to 0.
        TestApp.page("/forms/FrmCusRepayPlan.updateFnl", false, "code", first, "opera", "1");
        page = TestApp.page("/forms/FrmCusRepayPlan.modify?code=" + first, false);
        assertTrue(page.contains("该客户回款计划已生效！") && page.contains("撤销") && !page.contains("保存"), page);
        TestApp.page("/forms/FrmCusRepayPlan.updateFnl", false, "code", first, "opera", "0");
        assertTrue(TestApp.page("/forms/FrmCusRepayPlan.modify?code=" + first, false).contains("该客户回款计划已撤销！"));
        assertEquals("0", plan(first, "Final_"));
        assertTrue(TestApp.page("/forms/FrmCusRepayPlan.modify?code=7NOSUCH", false).contains("代码不存在，请检查！"));

        // After delete the list shows the delete message, and the Code_ lookup returns null.
        TestApp.page("/forms/FrmCusRepayPlan.delete?code=" + second, false);
        assertTrue(TestApp.page("/forms/FrmCusRepayPlan", false).contains("删除成功！"));
        assertEquals(null, plan(second, "Code_"));
    }

    @Test
    void markFinishedByHandAndDuePlansByReceipts() throws Exception {
        String ticked = append("7R01", "2026-03-01", "七回手工", "50");
        String paid = append("7R02", "2020-03-05", "七回到账", "150");
        String short_ = append("7R02", "2020-03-06", "七回未足", "150");

        // Posting form2 with no checkBoxName must give the tick-first message and change nothing.
        TestApp.page("/forms/FrmCusRepayPlan.updateFinish", false, "opera", "form2");
        assertTrue(TestApp.page("/forms/FrmCusRepayPlan", false).contains("请先勾选需要变更状态的记录"));
        TestApp.page("/forms/FrmCusRepayPlan.updateFinish", false, "opera", "form2", "checkBoxName", ticked);
        assertTrue(TestApp.page("/forms/FrmCusRepayPlan", false).contains("执行完成！"));
        assertEquals("1", plan(ticked, "Finish_"));

        // Confirmed receipts for 7R02 are 100+50=150 on 2020-03-05 and only 100 on 2020-03-06,
        // because 7AR4 has Status_ 0. The plans due those days are 150 each, so only the first is
        // expected to be finished.
        TestApp.sql("insert ignore into ARCashH (CorpNo_, TBNo_, ObjCode_, TBDate_, Status_, OriAmount_) values"
                + " ('911001', '7AR1', '7R02', '2020-03-05', 1, 100), ('911001', '7AR2', '7R02', '2020-03-05', 1, 50),"
                + " ('911001', '7AR3', '7R02', '2020-03-06', 1, 100), ('911001', '7AR4', '7R02', '2020-03-06', 0, 50)");
        assertTrue(TestApp.service("SvrCusRepayPlan.updateRepayPlan", "{}").isOk());
        assertEquals("1", plan(paid, "Finish_"));
        assertEquals("0", plan(short_, "Finish_"));
        // Searching unfinished plans by the paid plan's summary must no longer list it.
        assertFalse(TestApp.page("/forms/FrmCusRepayPlan", false, "submit", "search", "SearchText_", "七回到账",
                "Finish_", "0").contains(paid));
    }
}
