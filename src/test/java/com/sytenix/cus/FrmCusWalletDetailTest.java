/*
 * Checks the customer wallet detail page. A first request picks customer 7W01 and later searches
 * rely on that choice. The list keeps to the date window and shows a total, ranges longer than a
 * year are refused, and calCusWall rebuilds WalletAmount_ of each customer from its detail rows.
 */
package com.sytenix.cus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sytenix.TestApp;

class FrmCusWalletDetailTest {

    @BeforeAll
    static void start() throws Exception {
        TestApp.start();
        TestApp.sql("insert ignore into cusinfo (CorpNo_, Code_, ShortName_, Name_) values"
                + " ('911001', '7W01', '七钱甲', '七钱甲公司'), ('911001', '7W02', '七钱乙', '七钱乙公司')");
        // 7W01 has 100.456 and -3.1 in May 2021 plus 9 in 2020, while 7W02 has a single 50.
        TestApp.sql("insert into t_cusinfo_wallet_detail (corp_no_, cus_code_, tb_date_, tb_, tb_no_, it_, tc_no_,"
                + " subject_, amount_, paid_finish_) values ('911001', '7W01', '2021-05-02', 'AR', 'AR7W1', 1, 'OD7W1',"
                + " '七钱充值', 100.456, 1), ('911001', '7W01', '2021-05-20', 'AR', 'AR7W2', 1, null, '七钱扣款', -3.1, 0),"
                + " ('911001', '7W01', '2020-01-01', 'AR', 'AR7W3', 1, null, '七钱去年', 9, 0),"
                + " ('911001', '7W02', '2021-05-03', 'AR', 'AR7W4', 1, null, '七钱乙款', 50, 0)");
    }

    @Test
    void entriesWithTotalYearLimitAndRecalculation() throws Exception {
        // The searches below omit cusCode, so they act on the customer picked here.
        TestApp.page("/forms/FrmCusWalletDetail?cusCode=7W01&cusName=%E4%B8%83%E9%92%B1%E7%94%B2", false);
        String page = TestApp.page("/forms/FrmCusWalletDetail", false, "submit", "search", "search_text_", "",
                "start_date_", "2021-05-01", "end_date_", "2021-05-31");
        assertTrue(page.contains("七钱充值") && page.contains("七钱扣款") && page.contains("AR7W1"), page);
        assertFalse(page.contains("七钱去年") || page.contains("七钱乙款"), page);
        // The May 2021 total is 100.456 - 3.1 = 97.356, which the page shows as 97.36.
        assertTrue(page.contains("<td>合计：</td>") && page.contains("97.36"), page);

        page = TestApp.page("/forms/FrmCusWalletDetail", false, "submit", "search", "search_text_", "",
                "start_date_", "2020-01-01", "end_date_", "2021-05-31");
        // 2020-01-01 to 2021-05-31 spans more than a year, so it is refused.
        assertTrue(page.contains("只允许查询一年内的记录！"), page);

        TestApp.page("/forms/FrmCusWalletDetail.calCusWall", false);
        page = TestApp.page("/forms/FrmCusWalletDetail", false, "submit", "search", "search_text_", "",
                "start_date_", "2021-05-01", "end_date_", "2021-05-31");
        assertTrue(page.contains("客户钱包余额回算申请已发送成功"), page);
        // The rebuilt balance sums every 7W01 row whatever the page's window: 100.456 - 3.1 + 9 =
        // 106.356. It is read back as text and compared with a 1e-9 tolerance.
        assertEquals(106.356, Double.parseDouble(TestApp.value("select WalletAmount_ from cusinfo where Code_='7W01'")), 1e-9);
        assertEquals("50", TestApp.value("select WalletAmount_ from cusinfo where Code_='7W02'"));
    }
}
