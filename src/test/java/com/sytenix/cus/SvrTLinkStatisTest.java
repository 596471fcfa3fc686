/*
 * Checks the link-card statistics services by calling them over their /services URL, parsing the
 * JSON answer into a DataSet and asserting it succeeded. The test takes the figures once before
 * and once after inserting three accreditation rows and compares the differences, so rows already
 * in the database do not affect the result.
 */
package com.sytenix.cus;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sytenix.TestApp;

import cn.cerc.db.core.DataSet;

class SvrTLinkStatisTest {

    @BeforeAll
    static void start() throws Exception {
        TestApp.start();
    }

    private static DataSet call(String method) throws Exception {
        DataSet ds = new DataSet().setJson(TestApp.page("/services/SvrTLinkStatis." + method, false));
        assertEquals(true, ds.isOk(), ds.message());
        return ds;
    }

    private static double value(DataSet ds, String field, String name) {
        // A missing row gives -1, so the assertion reports a mismatch instead of reading a field
        // of the wrong row.
        return ds.locate(field, name) ? ds.getDouble("value_") : -1;
    }

    @Test
    void countsTheCardsOfBothSides() throws Exception {
        DataSet data = call("getData"), line = call("getLineData1"), pie = call("getPieData1");
        // an effective black card each way, and a pending application from a supplier (its customer code set)
        TestApp.sql("insert into SCMNetAccredit (CardNo_, Type_, SupCode_, CusCode_, DownCusCode_, UpSupCode_, Final_,"
                + " AccStartDate_, AppDate_) values ('1100000031', 3, '911001', '110031', 'K1', 'S1', 1, now(), now()),"
                + " ('1100000032', 3, '110031', '911001', 'K2', 'S2', 1, now(), now()),"
                + " ('1100000033', 0, '110032', '911001', 'K3', '', 0, null, now())");
        DataSet data2 = call("getData"), line2 = call("getLineData1"), pie2 = call("getPieData1");
        for (String code : new String[] {"add_order_total_", "add_quotation_total_", "manufacturer_total_"})
            assertEquals(value(data, "code_", code) + 1, value(data2, "code_", code), code);
        assertEquals(6, line2.size());
        line.last();
        line2.last();
        // Only the last point of the line data is compared, and it rises by 2.
        assertEquals(line.getDouble("value_") + 2, line2.getDouble("value_"));
        // The two final type 3 cards add 2 to the 黑卡 slice; the pending row does not.
        assertEquals(value(pie, "name_", "黑卡") + 2, value(pie2, "name_", "黑卡"));
        assertEquals(4, pie2.size());
    }
}
