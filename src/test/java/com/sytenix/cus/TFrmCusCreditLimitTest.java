/*
 * Drives the customer credit-limit pages over HTTP through TestApp.page against customers seeded
 * in corp 911001. It checks the HTML that comes back and the AllowAmount_ left in cusinfo. The
 * @BeforeAll hook seeds four customers under salesman 91100101, three of them also in CusSales.
 * Helpers post dated credit records for 7L02, confirm or revoke one by UID_, and read a customer's
 * current limit as text. Tests cover the list and detail pages, dated records that take effect or
 * wait, ERP sync, and the credit application from customer picker through effect, revoke and
 * workflow sign-off.
 */
package com.sytenix.cus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sytenix.TestApp;

import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Datetime.DateType;

class TFrmCusCreditLimitTest {
    /**
     * Fixed when the class loads and used as the effect date throughout.
     */
    private static final String TODAY = new FastDate().getDate();

    @BeforeAll
    static void start() throws Exception {
        TestApp.start();
        TestApp.sql("insert ignore into cusinfo (CorpNo_, Code_, ShortName_, Name_, SalesCode_, Final_, Credit_, ERPCode_,"
                + " Level_) values ('911001', '7L01', '七信甲', '七信甲公司', '91100101', 1, 2, 'E7L01', 'A'),"
                + " ('911001', '7L02', '七信乙', '七信乙公司', '91100101', 1, 0, 'E7L02', null),"
                + " ('911001', '7L03', '七信丙', '七信丙公司', '91100101', 1, 0, 'E7L03', null),"
                + " ('911001', '7L04', '七信丁', '七信丁公司', '91100101', 1, 0, 'E7L04', null)");
        TestApp.sql("insert ignore into CusSales (CorpNo_, CusCode_, SalesCode_) values ('911001', '7L01', '91100101'),"
                + " ('911001', '7L02', '91100101'), ('911001', '7L03', '91100101')");
    }

    private static String allow(String cusCode) throws Exception {
        // Filters on Code_ alone and returns the value as text, so comparisons are on strings such
        // as "1400".
        return TestApp.value("select AllowAmount_ from cusinfo where Code_='" + cusCode + "'");
    }

    private static String append(String type, String effect, String end, String amount) throws Exception {
        // Every record goes to customer 7L02. Type_ 1 is an adjustment and 0 a change, as the
        // refusal messages below show, and a missing date is passed as an empty string.
        return TestApp.page("/forms/TFrmCusCreditLimit.appendCusCredit?cusCode=7L02", false, "opera", "append",
                "CusCode_", "7L02", "Type_", type, "EffectDate_", effect, "EndDate_", end, "AllowAmount_", amount);
    }

    private static String confirm(String uid, boolean revoke) throws Exception {
        // The modify page is opened before the updateFinal post and again after it, and the second
        // view is returned so callers can read the resulting state. A revoke value of true cancels
        // the record rather than confirming it.
        TestApp.page("/forms/TFrmCusCreditLimit.modifyCusCredit?uid=" + uid, false);
        TestApp.page("/forms/TFrmCusCreditLimit.updateFinal", false, "opera", "1", "UID_", uid, "Final_", "" + revoke);
        return TestApp.page("/forms/TFrmCusCreditLimit.modifyCusCredit?uid=" + uid, false);
    }

    @Test
    void customerListStarsAndRemark() throws Exception {
        // A receivable of 300 for this month is booked to 7L01 before the list is read.
        TestApp.sql("insert ignore into ARAPamount (CorpNo_, ObjCode_, YM_, TB_, EndAmount_) values ('911001', '7L01', "
                + new FastDate().getYearMonth() + ", 'AR', 300)");
        String page = TestApp.page("/forms/TFrmCusCreditLimit", false, "submit", "search", "SearchText_", "七信",
                "Disable_", "false");
        // In the 7L01 row the limit link shows 0 and the next cells show -300 and 300, which fits
        // a limit of 0 less the 300 receivable. Credit_ 2 shows as 两星.
        assertTrue(page.contains("TFrmCusCreditLimit.setCredit?cusCode=7L01\">0</a></td><td>-300</td><td>300</td><td>两星")
                && page.contains("TFrmCusCreditLimit.detail?code=7L02"), page);

        page = TestApp.page("/forms/TFrmCusCreditLimit.detail?code=7L01", false);
        assertTrue(page.contains("name=\"code\" id=\"code\" value=\"7L01\"") && page.contains("value=\"E7L01\""), page);
        // Credit_ 4 is saved and reported as 四星, with the limit 0.0, on the next list view.
        TestApp.page("/forms/TFrmCusCreditLimit.update", false, "opera", "modify", "code", "7L01", "AllowAmount_", "0",
                "Credit_", "4", "Remark_", "七信备注");
        page = TestApp.page("/forms/TFrmCusCreditLimit", false);
        assertTrue(page.contains("客户【七信甲】授信额度已修改为【0.0】!信用等级为【四星】!") && page.contains("备注: 七信备注"), page);
        // An empty code is refused, and the message appears on the next list page.
        TestApp.page("/forms/TFrmCusCreditLimit.update", false, "opera", "modify", "code", "", "Credit_", "1");
        assertTrue(TestApp.page("/forms/TFrmCusCreditLimit", false).contains("客户代码为空，无法修改授信额度！"));
        assertTrue(TestApp.page("/forms/TFrmCusCreditLimit.detail?code=7NOSUCH", false).contains("用户数据不存在"));
    }

    @Test
    void datedCreditRecordsSetTheCustomersLimit() throws Exception {
        // An adjustment may not be negative, and a change needs an end date.
        assertTrue(append("1", TODAY, "", "-5").contains("变更类型为调整时,信用额度不允许小于0！"));
        assertTrue(append("0", TODAY, "", "5").contains("失效日期不允许空！"));
        append("1", TODAY, "", "1000");
        // The largest UID_ for 7L02 is taken as the record just appended.
        String adjust = TestApp.value("select max(UID_) from cuscreditlimit where CusCode_='7L02'");
        append("0", TODAY, "2099-12-31", "200");
        String change = TestApp.value("select max(UID_) from cuscreditlimit where CusCode_='7L02'");
        // The adjustment is edited from 1000 to 1200 before either record is confirmed.
        String page = TestApp.page("/forms/TFrmCusCreditLimit.modifyCusCredit?uid=" + adjust, false, "opera", "modify", "UID_", adjust,
                "EffectDate_", TODAY, "AllowAmount_", "1200", "Remark_", "七调整");
        assertTrue(page.contains("保存成功！"), page);

        assertTrue(confirm(adjust, false).contains("该客户授信额度已生效!"));
        assertTrue(confirm(change, false).contains("该客户授信额度已生效!"));
        // 1400 is the edited adjustment of 1200 plus the 200 change, both effective today.
        assertEquals("1400", allow("7L02"));
        page = TestApp.page("/forms/TFrmCusCreditLimit.setCredit?cusCode=7L02", false);
        assertTrue(page.contains("七调整") && page.contains("已生效"), page);

        // A change starting tomorrow is confirmed but stays pending.
        append("0", new FastDate().inc(DateType.Day, 1).getDate(), "2099-12-31", "300");
        String later = TestApp.value("select max(UID_) from cuscreditlimit where CusCode_='7L02'");
        assertTrue(confirm(later, false).contains("该客户授信额度待生效!"));
        // Confirming through the service reports Status_ 2 for the pending record. Revoking it
        // then leaves the limit at 1400, since it never took effect.
        assertEquals(2, TestApp.ok("SvrCusCreditLimit.updateFinal", TestApp.head("UID_", later, "Final_", true)).head().getInt("Status_"));
        assertTrue(confirm(later, true).contains("该客户授信额度已撤销！"));
        assertEquals("1400", allow("7L02"));

        // The ERP sync names the customer by ERPCode_, so E7L04 lands on 7L04 as an effective
        // record of 888.
        assertTrue(TestApp.service("SvrCusCreditLimit.syncErpCredit", "{\"head\":{\"CusCode_\":\"E7L04\","
                + "\"EffectDate_\":\"2021-01-01\",\"AllowAmount_\":888}}").isOk());
        assertEquals("888", TestApp.value("select AllowAmount_ from cuscreditlimit where CusCode_='7L04' and Status_=1"));
    }

    @Test
    void applicationFromPickerToEffectAndThroughSignOff() throws Exception {
        TestApp.page("/forms/TFrmCusCreditLimit.creditApplyAppendStep1", false);
        // The picker lists the customers of salesman 91100101 with their Level_ beside the short
        // name, and each entry links to a new application head.
        String page = TestApp.page("/forms/SelectCusInfo", false, "submit", "search", "SearchText_", "七信", "MaxRecord_",
                "500", "salesCode", "91100101");
        assertTrue(page.contains("<h1>选择客户</h1>") && page.contains("七信甲 <small>A</small>")
                && page.contains("TFrmCusCreditLimit.creditApplyAppendHead?code=7L03"), page);
        TestApp.sql("insert ignore into cusinfo (CorpNo_, Code_, ShortName_, Name_, SalesCode_, Final_) values ('911001', '7L05',"
                + " '七选戊', '七选戊公司', '91100101', 0)");
        TestApp.sql("insert ignore into CusSales (CorpNo_, CusCode_, SalesCode_) values ('911001', '7L05', '91100101')");
        // 7L05 has Final_ 0 and shows up when the Final_ filter is sent empty.
        assertTrue(TestApp.page("/forms/SelectCusInfo", false, "submit", "search", "SearchText_", "七选", "salesCode", "91100101",
                "Final_", "").contains("creditApplyAppendHead?code=7L05"));
        TestApp.page("/forms/TFrmCusCreditLimit.creditApplyAppendHead?code=7L03", false);
        // The head just created is found as the largest TBNo_ for 7L03.
        String tbNo = TestApp.value("select max(TBNo_) from CreditApplyH where CusCode_='7L03'");

        TestApp.page("/forms/TFrmCusCreditLimit.creditApplyModify?tbNo=" + tbNo, false);
        // A line without a start date is refused.
        page = TestApp.page("/forms/TFrmCusCreditLimit.creditApplyAppendBody", false, "startDate", "", "endDate", TODAY);
        assertTrue(page.contains("生效时间不允许为空！"), page);
        for (String amount : new String[] { "500", "70", "30" })
            TestApp.page("/forms/TFrmCusCreditLimit.creditApplyAppendBody", false, "startDate", TODAY, "endDate",
                    "2099-06-30", "amount", amount, "remark", "七申" + amount);
        assertTrue(TestApp.page("/forms/TFrmCusCreditLimit.creditApplyDeleteBody", false, "it", "2").contains("删除成功！"));
        page = TestApp.page("/forms/TFrmCusCreditLimit.creditApplySaveData", false, "data", "{\"head\":{\"Remark_\":"
                + "\"七申请\"},\"body\":[{\"It_\":\"2\",\"Amount_\":\"100\",\"StartDate_\":\"" + TODAY
                + "\",\"EndDate_\":\"2099-06-30\",\"Remark_\":\"七申改\"}]}");
        assertTrue(page.contains("保存成功！"), page);
        page = TestApp.page("/forms/TFrmCusCreditLimit.creditApplyModify?tbNo=" + tbNo, false);
        // The page must show the 500 line, the edited remark and 600 as a field value.
        assertTrue(page.contains("七申500") && page.contains("七申改") && page.contains("value=\"600\""), page);

        String before = allow("7L03");
        assertTrue(TestApp.page("/forms/TFrmCusCreditLimit.creditApplyModify?tbNo=" + tbNo, false, "status", "1")
                .contains("单据生效成功！"));
        // Taking effect adds the application's 600 to 7L03's limit, and revoking restores the
        // value read before.
        assertEquals(Double.parseDouble(before) + 600, Double.parseDouble(allow("7L03")));
        assertTrue(TestApp.page("/forms/TFrmCusCreditLimit.creditApplyModify?tbNo=" + tbNo, false, "status", "0")
                .contains("单据撤销成功！"));
        assertEquals(before, allow("7L03"));
        page = TestApp.page("/forms/TFrmCusCreditLimit.creditApply", false, "submit", "search", "tbNo", tbNo,
                "dateFrom", TODAY, "dateTo", TODAY, "Status_", "0");
        assertTrue(page.contains("creditApplyModify?tbNo=" + tbNo) && page.contains("<strong>600<"), page);

        // With workflow enabled for CA documents, setting status 1 sends the application for
        // sign-off instead. The option row is deleted in finally.
        TestApp.sql("insert ignore into TBOptions (CorpNo_, TB_, WorkFlowEnabled_) values ('911001', 'CA', 1)");
        try {
            TestApp.page("/forms/TFrmCusCreditLimit.creditApplyModify?tbNo=" + tbNo, false, "status", "1");
            assertTrue(TestApp.page("/forms/TFrmCusCreditLimit.creditApplyModify?tbNo=" + tbNo + "&flowIt=1", false)
                    .contains("单据送签成功！"));
            // A refusal with an empty remark is rejected, and the message shows on the next view
            // of the flow step.
            TestApp.page("/forms/TFrmCusCreditLimit.creditApplyCheck", false, "isAgree", "0", "flowRemark", "",
                    "flowIt", "1", "flowTBNo", tbNo);
            assertTrue(TestApp.page("/forms/TFrmCusCreditLimit.creditApplyModify?tbNo=" + tbNo + "&flowIt=1", false)
                    .contains("请输入拒签备注！"));
            TestApp.page("/forms/TFrmCusCreditLimit.creditApplyCheck", false, "isAgree", "1", "flowRemark", "七同意",
                    "flowIt", "1", "flowTBNo", tbNo);
            // Agreement finishes the flow: the head reaches Status_ 1 and the limit again rises by
            // 600.
            assertEquals("1", TestApp.value("select Status_ from CreditApplyH where TBNo_='" + tbNo + "'"));
            assertEquals(Double.parseDouble(before) + 600, Double.parseDouble(allow("7L03")));
            page = TestApp.page("/forms/TFrmCusCreditLimit.creditApplyShowFlowRecord?TBNo=" + tbNo, false);
            assertTrue(page.contains("申请单号：" + tbNo) && page.contains("管理员 同意 七同意"), page);
        } finally {
            TestApp.sql("delete from TBOptions where CorpNo_='911001' and TB_='CA'");
        }
    }
}
