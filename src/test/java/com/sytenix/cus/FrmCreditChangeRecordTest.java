/*
 * Checks the credit change record report. A search over a date range shows one row per day with
 * that day's amount sum and record count, and a detail page lists one day's records. The seeded
 * changes fall on April 30, April 2, and May 1 at midnight, just past the searched range.
 */
package com.sytenix.cus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sytenix.TestApp;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.FastDate;
import cn.cerc.mis.client.ServiceSign;
import site.diteng.common.sign.CrmServices;

class FrmCreditChangeRecordTest {

    @BeforeAll
    static void start() throws Exception {
        TestApp.start();
        TestApp.sql("insert into p_credit_change_record (corp_no_, credit_id_, amount_, subject_, create_user_,"
                + " create_time_) values ('911001', 71, 80, '七变甲', '91100101', '2020-04-30 15:00:00'),"
                + " ('911001', 72, 20, '七变乙', '91100101', '2020-04-30 16:00:00'),"
                + " ('911001', 73, 7, '七变丙', '91100101', '2020-04-02 09:00:00'),"
                + " ('911001', 75, 1000, '七变丁', '91100101', '2020-05-01 00:00:00')");
    }

    @Test
    void perDaySumsAndOneDaysDetail() throws Exception {
        // Worked case: April 30 holds 80 + 20 = 100 in 2 records, and the grand total is 100 + 7 =
        // 107. The 1000 stamped at May 1 00:00 is left out.
        String page = TestApp.page("/forms/FrmCreditChangeRecord", false, "submit", "search", "SearchText_", "七变",
                "dateFrom", "2020-04-01", "dateTo", "2020-04-30");
        // the changes made on the last day count as well, the next day's midnight does not
        assertTrue(page.contains("<td>2020-04-30</td><td align=\"center\">100</td><td align=\"center\">2</td>"), page);
        assertTrue(page.contains("FrmCreditChangeRecord.detail?date=2020-04-02") && page.contains("<strong>107<"), page);

        page = TestApp.page("/forms/FrmCreditChangeRecord.detail?date=2020-04-30", false);
        assertTrue(page.contains("七变甲") && page.contains("七变乙") && page.contains("管理员"), page);
        // On the detail page the search text narrows that day's records, so only the 20 remains.
        page = TestApp.page("/forms/FrmCreditChangeRecord.detail", false, "submit", "search", "SearchText_", "七变乙",
                "date", "2020-04-30");
        assertTrue(page.contains("七变乙") && !page.contains("七变甲") && page.contains("<strong>20<"), page);
        assertTrue(TestApp.page("/forms/FrmCreditChangeRecord.detail?date=", false).contains("日期不允许为空！"));

        // Called directly with an empty row, the service itself reports the missing date, apart
        // from the form's own check.
        ServiceSign svr = CrmServices.SvrCreditChangeRecord.detail.callLocal(TestApp.HANDLE, new DataRow());
        assertEquals("查询日期 不能为空", svr.message());
    }

    @Test
    void appendWritesAChangeOfToday() throws Exception {
        // No date is posted; the change is stamped with today, so it shows on today's detail and
        // not among the April records.
        assertTrue(TestApp.service("SvrCreditChangeRecord.append",
                "{\"head\":{\"credit_id_\":74,\"amount_\":500,\"subject_\":\"七变今天\"}}").isOk());
        String page = TestApp.page("/forms/FrmCreditChangeRecord.detail?date=" + new FastDate().getDate(), false);
        assertTrue(page.contains("七变今天") && page.contains("500"), page);
        assertFalse(page.contains("七变甲"), page);
    }
}
