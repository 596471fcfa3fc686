/*
 * Checks the day and month customer analysis reports. Each service's execute returns an empty set
 * and leaves exactly one ReportMsg row for its class, and the Data_ JSON of that row is read back.
 * A baseline is read for each report, and then customers, orders, BC documents and AG documents
 * are seeded for yesterday and today. A rerun must leave one row per class whose counts have grown
 * by amounts derived from these seeds.
 */
package com.sytenix.cus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sytenix.TestApp;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;

class CusReportsTest {

    @BeforeAll
    static void start() throws Exception {
        TestApp.start();
    }

    /** Runs the report as the platform does and reads back its row in ReportMsg. */
    private static DataRow report(String service, String name) throws Exception {
        assertEquals(0, TestApp.ok(service + ".execute", new DataSet()).size());
        // Exactly one row per class, so a rerun must replace the row, not add one.
        assertEquals("1", TestApp.value("select count(*) from ReportMsg where CorpNo_='911001' and Class_='" + name + "'"));
        // Data_ holds a DataSet as JSON, and its head row carries the counts.
        return new DataSet().setJson(TestApp.value(
                "select Data_ from ReportMsg where CorpNo_='911001' and Class_='" + name + "'")).head();
    }

    private static void assertGrown(DataRow before, DataRow after, String field, int by) {
        // The field name is the failure message, so a failing count is named.
        assertEquals(before.getInt(field) + by, after.getInt(field), field);
    }

    @Test
    void dayAndMonthReportsReplaceTheirRow() throws Exception {
        DataRow day = report("ReportCusDayAnalysisService", "ReportCusDayAnalysis");
        DataRow month = report("ReportCusMonthAnalysisService", "ReportCusMonthAnalysis");
        // Four customers created now: three enabled and C1617D disabled.
        TestApp.sql("insert into cusinfo (CorpNo_, Code_, ShortName_, SalesMode_, Disable_, AppDate_, UpdateDate_) values"
                + " ('911001', 'C1617A', '报表甲', 0, 0, now(), now()), ('911001', 'C1617B', '报表乙', 0, 0, now(), now()),"
                + " ('911001', 'C1617C', '报表丙', 0, 0, now(), now()), ('911001', 'C1617D', '报表丁', 0, 1, now(), now())");
        String yesterday = "curdate() - interval 1 day";
        TestApp.sql("insert into OrdH (CorpNo_, TB_, TBNo_, TBDate_, CusCode_, TOriAmount_, Status_, Final_) values"
                + " ('911001', 'OD', 'OD16170001', " + yesterday + ", 'C1617A', 1000, 1, 1),"
                + " ('911001', 'OD', 'OD16170002', " + yesterday + ", 'C1617A', 500, 1, 1),"
                + " ('911001', 'OD', 'OD16170003', " + yesterday + ", 'C1617B', 300, 1, 1),"
                + " ('911001', 'OD', 'OD16170004', curdate(), 'C1617A', 100, 1, 1),"
                + " ('911001', 'OD', 'OD16170005', curdate(), 'C1617B', 100, 1, 1)");
        TestApp.sql("insert into TranB1H (CorpNo_, TB_, TBNo_, TBDate_, CusCode_, Status_, Final_) values"
                + " ('911001', 'BC', 'BC16170001', " + yesterday + ", 'C1617A', 1, 1)");
        TestApp.sql("insert into TranB2H (CorpNo_, TB_, TBNo_, TBDate_, CusCode_, Status_, Final_) values"
                + " ('911001', 'AG', 'AG16170001', " + yesterday + ", 'C1617A', 1, 1),"
                + " ('911001', 'AG', 'AG16170002', " + yesterday + ", 'C1617B', 1, 1)");

        DataRow day2 = report("ReportCusDayAnalysisService", "ReportCusDayAnalysis");
        // CusODNum counts customers, not orders: A's two orders and B's one yesterday give +2, and
        // today's orders are outside the day report.
        assertGrown(day, day2, "CusODNum", 2);
        assertGrown(day, day2, "CusBCNum", 1);
        assertGrown(day, day2, "CusAGNum", 2);
        assertGrown(day, day2, "CusStopNum", 1);
        // NotOrderNum grows by only one, although C1617C and disabled C1617D both placed no order.
        assertGrown(day, day2, "NotOrderNum", 1);
        assertTrue(day2.getString("Subject_").startsWith("昨日客户平均订货量是 "), day2.getString("Subject_"));
        DataRow month2 = report("ReportCusMonthAnalysisService", "ReportCusMonthAnalysis");
        // All four new customers, the disabled one included, count as new this month.
        assertGrown(month, month2, "CusNewNum", 4);
        assertGrown(month, month2, "CusStopNum", 1);
        assertGrown(month, month2, "NotOrderNum", 1);
        assertEquals("本月客户分析", month2.getString("Title"));
    }
}
