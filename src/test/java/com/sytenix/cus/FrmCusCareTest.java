/*
 * Checks the customer care call log form: listing with search, date range and phone layout;
 * appending a call with ticked matters; and modifying one. Records are written through the
 * SvrCusCare append service or the form, and read back through the history service by mobile
 * number, so each test uses its own number. The append and modify forms keep state between
 * requests. The first request, with query parameters, loads the customer or record, and later
 * posts carrying opera save it.
 */
package com.sytenix.cus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sytenix.TestApp;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.client.ServiceSign;
import site.diteng.common.sign.CrmServices;

class FrmCusCareTest {

    @BeforeAll
    static void start() throws Exception {
        TestApp.start();
        TestApp.sql("insert ignore into cusinfo (CorpNo_, Code_, ShortName_, Name_) values"
                + " ('911001', 'CARE01', '关怀客户甲', '关怀客户甲公司'), ('911001', 'CARE02', '关怀客户乙', '关怀客户乙公司')");
    }

    /**
     * Fetches the history for one mobile number and asserts it holds exactly one record, so
     * reusing a number, in another test or on a rerun against the same data, fails here. It
     * returns that single row.
     */
    private static DataRow record(String mobile) {
        ServiceSign svr = CrmServices.SvrCusCare.history.callLocal(TestApp.HANDLE, DataRow.of("Mobile_", mobile));
        assertEquals(1, svr.dataOut().size(), mobile);
        return svr.dataOut().current();
    }

    @Test
    void listShowsThisMonthsRecordsAndMatchesSearchText() throws Exception {
        // Neither call sets a date, and the unfiltered list shows both, as it covers this month.
        CrmServices.SvrCusCare.append.callLocal(TestApp.HANDLE, DataRow.of("CusCode_", "CARE01", "Mobile_",
                "13900000001", "TalkLength_", 30, "Matter_", "售前", "Remark_", "甲的备注"));
        CrmServices.SvrCusCare.append.callLocal(TestApp.HANDLE, DataRow.of("CusCode_", "CARE02", "Mobile_",
                "13900000002", "TalkLength_", 40, "Matter_", "退货", "Remark_", "乙的备注"));

        String page = TestApp.page("/forms/FrmCusCare?SearchText_=&CusCode_=&Mobile_=", false);
        assertTrue(page.contains("关怀客户甲") && page.contains("关怀客户乙"), page);
        // The modify link carries the record's Code_, which is only known by reading the history
        // back.
        assertTrue(page.contains("FrmCusCare.modify?code=" + record("13900000001").getString("Code_")), page);

        // matched on the short name, in memory after the query
        page = TestApp.page("/forms/FrmCusCare?SearchText_=" + "%E4%B9%99" + "&CusCode_=&Mobile_=", false);
        assertTrue(page.contains("乙的备注"), page);
        assertFalse(page.contains("甲的备注"), page);

        // a range that ends before today leaves this month's records out
        page = TestApp.page("/forms/FrmCusCare?SearchText_=&CusCode_=&Mobile_=&Date_From=2020-01-01&Date_To=2020-01-31",
                false);
        assertFalse(page.contains("甲的备注"), page);

        // Filtering by customer code on the phone layout renders cards with the mobile number, and
        // leaves the other customer out.
        page = TestApp.page("/forms/FrmCusCare?SearchText_=&CusCode_=CARE01&Mobile_=&Date_From=&Date_To=", true);
        assertTrue(page.contains("class=\"chunk\"") && page.contains("手机号码: 13900000001"), page);
        assertFalse(page.contains("乙的备注"), page);
    }

    @Test
    void appendSavesTheTickedMattersWithFixedTalkLength() throws Exception {
        // Opening with cusCode and mobile fills in the customer. The later posts do not resend
        // them.
        String page = TestApp.page("/forms/FrmCusCare.append?cusCode=CARE01&mobile=13900000003", false);
        assertTrue(page.contains("value=\"关怀客户甲\"") && page.contains("callPhoneNumber("), page);

        // A post with no matter ticked is refused.
        page = TestApp.page("/forms/FrmCusCare.append", false, "opera", "append", "Remark_", "无事项");
        assertTrue(page.contains("请选择通话事项！"), page);

        // Ticks 1 and 3 are saved as 售前 and 退货, joined by a full-width comma in tick order. No
        // talk length is posted, yet 59 is stored.
        page = TestApp.page("/forms/FrmCusCare.append", false, "opera", "append", "Matter1_", "true", "Matter3_",
                "true", "Remark_", "来电咨询");
        assertTrue(page.contains("存档成功！"), page);
        DataRow row = record("13900000003");
        assertEquals("CARE01", row.getString("CusCode_"));
        assertEquals("售前，退货", row.getString("Matter_"));
        assertEquals(59, row.getInt("TalkLength_"));
        assertEquals("来电咨询", row.getString("Remark_"));
    }

    @Test
    void modifyLoadsTheTicksAndSavesTalkLengthMattersAndRemark() throws Exception {
        // Worked mapping: Matter_ 售后，退货 loads as ticks 2 and 3 checked and tick 1 unchecked. So
        // tick 1 is 售前, tick 2 is 售后 and tick 3 is 退货.
        CrmServices.SvrCusCare.append.callLocal(TestApp.HANDLE, DataRow.of("CusCode_", "CARE02", "Mobile_",
                "13900000004", "TalkLength_", 59, "Matter_", "售后，退货", "Remark_", "原备注"));
        String code = record("13900000004").getString("Code_");

        String page = TestApp.page("/forms/FrmCusCare.modify?code=" + code, false);
        assertTrue(page.contains("name=\"Matter2_\" value=\"true\" checked"), page);
        assertTrue(page.contains("name=\"Matter3_\" value=\"true\" checked"), page);
        assertTrue(page.contains("name=\"Matter1_\" value=\"true\">"), page);

        // A talk length of 0 is refused, even with a matter ticked.
        page = TestApp.page("/forms/FrmCusCare.modify", false, "opera", "modify", "Matter2_", "true", "TalkLength_",
                "0", "Remark_", "改");
        assertTrue(page.contains("通话时长不允许为零"), page);

        // The new ticks replace the stored matters entirely (only 售前 remains). The customer is
        // unchanged.
        page = TestApp.page("/forms/FrmCusCare.modify", false, "opera", "modify", "Matter1_", "true", "TalkLength_",
                "125", "Remark_", "新备注");
        assertTrue(page.contains("存档成功！"), page);
        DataRow row = record("13900000004");
        assertEquals(125, row.getInt("TalkLength_"));
        assertEquals("售前", row.getString("Matter_"));
        assertEquals("新备注", row.getString("Remark_"));
        assertEquals("CARE02", row.getString("CusCode_"));
    }
}
