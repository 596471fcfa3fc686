/*
 * Checks two authenticity-check reports of corp 911001 against rows that start inserts directly:
 * two barcodes with their parts, three successful checks and one failed check on the last two days
 * of a month, and two users whose mobile links one of them to a member card. The first test reads
 * the daily statistics page and its per-day detail and failure pages; the second reads the
 * per-user list, one user's barcodes and one barcode's checks, then calls SvrUserAuthenticity
 * locally for its error messages. The page asserts compare literal HTML fragments, so they depend
 * on the exact markup of each row.
 */
package com.sytenix.retail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sytenix.TestApp;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.client.ServiceSign;
import site.diteng.common.sign.CrmServices;

class AuthenticityTest {

    @BeforeAll
    static void start() throws Exception {
        TestApp.start();
        // Each barcode maps to a part with name and spec, shown later as name，spec on a user's
        // detail.
        TestApp.sql("insert into partbarcode (CorpNo_, Barcode_, PartCode_, Desc_, Spec_) values"
                + " ('911001', 'I14FW1', 'I14P1', '十四鱼竿', '3.6米'), ('911001', 'I14FW2', 'I14P2', '十四渔轮', '2000型')");
        // I14FW1 is checked at 09:00 on the day before the range's last day and at 21:00 on the
        // last day, and I14FW2 once on the last day, so the last day counts 2 and the day before
        // 1.
        TestApp.sql("insert into t_part_barcode_verify (CorpNo_, Barcode_, No_, AppDate_) values ('911001', 'I14FW1', 1,"
                + " '2014-03-30 09:00:00'), ('911001', 'I14FW1', 2, '2014-03-31 21:00:00'), ('911001', 'I14FW2', 1, '2014-03-31 08:00:00')");
        // One failed check with its remark on the last day, which errDetail counts as 1.
        TestApp.sql("insert into t_part_barcode_verify_err (CorpNo_, Barcode_, AppDate_, Remark_) values"
                + " ('911001', 'I14XX', '2014-03-31 10:00:00', '十四号无此码')");
        // I14A1 has checked two barcodes and I14A2 one; only I14A1's mobile matches the member
        // card below.
        TestApp.sql("insert into t_diaoyou_user (user_code_, name_, mobile_) values ('I14A1', '十四验甲', '13914140011'),"
                + " ('I14A2', '十四验乙', '13914140012')");
        TestApp.sql("insert into t_diaoyou_verify (shop_no_, user_code_, order_sn_, integral_, create_time_) values"
                + " ('911001', 'I14A1', 'I14FW1', 10, now()), ('911001', 'I14A1', 'I14FW2', 20, now()), ('911001', 'I14A2', 'I14FW1', 5, now())");
        TestApp.sql("insert into vipcard (CorpNo_, Code_, Name_, Phone_) values ('911001', 'I14V1', '十四会员甲', '13914140011')");
    }

    @Test
    void dailyChecksWithTheirDetailsAndFailures() throws Exception {
        // The range is passed as form fields date_from_ and date_to_.
        String page = TestApp.page("/forms/FrmAuthenticityStat", false, "date_from_", "2014-03-01", "date_to_", "2014-03-31");
        // the last day of the range counts its checks after midnight too
        assertTrue(page.contains("<a href=\"FrmAuthenticityStat.detail?date=2014-03-31\">2</a>"), page);
        assertTrue(page.contains("<a href=\"FrmAuthenticityStat.errDetail?date=2014-03-31\">1</a>"), page);
        assertTrue(page.contains("<a href=\"FrmAuthenticityStat.detail?date=2014-03-30\">1</a>"), page);

        // The last day's detail must hold its 21:00 check and I14FW2 and nothing from the day
        // before.
        page = TestApp.page("/forms/FrmAuthenticityStat.detail?date=2014-03-31", false);
        assertTrue(page.contains("2014-03-31 21:00:00") && page.contains("I14FW2"), page);
        assertFalse(page.contains("2014-03-30"), page);
        page = TestApp.page("/forms/FrmAuthenticityStat.errDetail?date=2014-03-31", false);
        assertTrue(page.contains("I14XX") && page.contains("十四号无此码"), page);
        // Without a date the detail page shows the message that the query date may not be empty.
        assertTrue(TestApp.page("/forms/FrmAuthenticityStat.detail", false).contains("查询日期 不允许为空"));
    }

    @Test
    void checksPerUserDownToOneBarcode() throws Exception {
        // Each row shows user name, member name, mobile and a link with the number of checks, 2
        // for I14A1.
        String page = TestApp.page("/forms/TFrmUserAuthenticity", false);
        assertTrue(page.contains("<td>十四验甲</td><td>十四会员甲</td><td>13914140011</td>"
                + "<td><a href=\"TFrmUserAuthenticity.getUserDetail?userCode=I14A1\">2</a>"), page);
        // a user without a member card shows the mobile as the member name
        assertTrue(page.contains("<td>十四验乙</td><td>13914140012</td><td>13914140012</td>"), page);

        // A user's detail links each checked barcode to its check list and shows the part as
        // name，spec and the member name.
        page = TestApp.page("/forms/TFrmUserAuthenticity.getUserDetail?userCode=I14A1", false);
        assertTrue(page.contains("TFrmUserAuthenticity.getBarcodeDeatail?barcode=I14FW2&amp;userCode=I14A1")
                && page.contains("十四渔轮，2000型") && page.contains("会员名称：十四会员甲"), page);
        // One barcode's page lists both of its checks, and an unknown barcode gets a
        // does-not-exist message naming it.
        page = TestApp.page("/forms/TFrmUserAuthenticity.getBarcodeDeatail?barcode=I14FW1&userCode=I14A1", false);
        assertTrue(page.contains("品名：十四鱼竿") && page.contains("2014-03-31 21:00:00") && page.contains("2014-03-30 09:00:00"), page);
        page = TestApp.page("/forms/TFrmUserAuthenticity.getBarcodeDeatail?barcode=I14ZZ&userCode=I14A1", false);
        assertTrue(page.contains("I14ZZ 商品防伪码不存在"), page);

        // An unknown UserCode_ fails with a message naming the code; leaving UserCode_ out gives a
        // message about the user code.
        ServiceSign svr = CrmServices.SvrUserAuthenticity.getUserAuthenticityDeatail.callLocal(TestApp.HANDLE,
                DataRow.of("CorpNo_", "911001", "UserCode_", "I14NONE"));
        assertEquals("钓友 I14NONE 不存在", svr.message());
        assertTrue(svr.isFail());
        assertTrue(CrmServices.SvrUserAuthenticity.getUserAuthenticityDeatail.callLocal(TestApp.HANDLE,
                DataRow.of("CorpNo_", "911001")).message().contains("用户编号"));
    }
}
