/*
 * Checks the customer card and CRM statistics services of corp 911001 against eight seeded
 * customers. The answer of each service is taken first as a baseline, and then the customers are
 * inserted. A second call must still equal the baseline until dropCached deletes the cached keys.
 * After that, the counts must have grown by amounts that follow from each customer's sales mode,
 * price level, area, disable flag and salesman link.
 */
package com.sytenix.cus;

import static com.sytenix.TestApp.ok;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sytenix.TestApp;

import cn.cerc.db.core.DataSet;

class CrmCardsTest {

    @BeforeAll
    static void start() throws Exception {
        TestApp.start();
    }

    private static DataSet call(String name) throws Exception {
        return ok(name, new DataSet());
    }

    /**
     * Returns value_ of the row whose field equals key, or 0 when there is none, so a count
     * missing from the baseline counts as zero.
     */
    private static int value(DataSet ds, String field, String key) {
        return ds.locate(field, key) ? ds.getInt("value_") : 0;
    }

    private static void dropCached() {
        // Both patterns contain the corp number, so only the cached answers of 911001 are deleted.
        TestApp.dropKeys("service:SvrCardCus*:911001:*");
        TestApp.dropKeys("com.sytenix.cus.services.SvrCrmStatis.*.911001.*");
    }

    @Test
    void cardsCountTheCorpsCustomersAndKeepTheirAnswers() throws Exception {
        dropCached();
        DataSet summary = call("SvrCardCusSummary.execute"), levels = call("SvrCardCusUPLevel.execute");
        DataSet data = call("SvrCrmStatis.getData");
        // wholesale 16A..16F (16A-16B the user's own), retail 16G, disabled 16H
        TestApp.sql("insert into cusinfo (CorpNo_, Code_, ShortName_, SalesMode_, OutUPLevel_, Area1_, Disable_) values"
                + " ('911001', 'C1616A', '十六甲', 0, 1, '十六省甲', 0), ('911001', 'C1616B', '十六乙', 0, 2, '十六省乙', 0),"
                + " ('911001', 'C1616C', '十六丙', 0, 1, '十六省丙', 0), ('911001', 'C1616D', '十六丁', 0, 1, '十六省丁', 0),"
                + " ('911001', 'C1616E', '十六戊', 0, 1, '十六省戊', 0), ('911001', 'C1616F', '十六己', 0, 1, null, 0),"
                + " ('911001', 'C1616G', '十六庚', 1, 4, '十六省甲', 0), ('911001', 'C1616H', '十六辛', 0, 1, '十六省甲', 1)");
        TestApp.sql("insert into CusSales (CorpNo_, CusCode_, SalesCode_, Source_) values ('911001', 'C1616A', '91100101', 0),"
                + " ('911001', 'C1616B', '91100101', 0), ('911001', 'C1616G', '91100101', 0), ('911001', 'C1616H', '91100101', 0)");
        // the answers are kept (Redis) until they expire
        assertEquals(value(summary, "code_", "customer_total_"),
                value(call("SvrCardCusSummary.execute"), "code_", "customer_total_"));
        dropCached();

        DataSet summary2 = call("SvrCardCusSummary.execute");
        // customer_total_ grows by the two wholesale customers linked to salesman 91100101, 16A
        // and 16B; retail 16G adds to member_total_ instead; disabled 16H adds to neither.
        assertEquals(value(summary, "code_", "customer_total_") + 2, value(summary2, "code_", "customer_total_"));
        assertEquals(value(summary, "code_", "member_total_") + 1, value(summary2, "code_", "member_total_"));
        assertTrue(value(summary2, "code_", "payment_collection_total_") >= 1);
        DataSet data2 = call("SvrCrmStatis.getData");
        int total = value(data2, "code_", "customer_total_");
        // getData counts the whole corp, so all six enabled wholesale customers, 16A to 16F, add
        // to its total, while 16G again adds one member.
        assertEquals(value(data, "code_", "customer_total_") + 6, total);
        assertEquals(value(data, "code_", "member_total_") + 1, value(data2, "code_", "member_total_"));

        DataSet levels2 = call("SvrCardCusUPLevel.execute");
        // Five level rows come back: OutUPLevel_ 1 on 16A and 16C to 16F gives 批发价 +5 (disabled
        // 16H excluded), 16B at level 2 gives 零售价 +1, and 16G at level 4 gives 会员价 +1.
        assertEquals(5, levels2.size());
        assertEquals(value(levels, "key_", "批发价") + 5, value(levels2, "key_", "批发价"));
        assertEquals(value(levels, "key_", "零售价") + 1, value(levels2, "key_", "零售价"));
        assertEquals(value(levels, "key_", "会员价") + 1, value(levels2, "key_", "会员价"));

        // the first four provinces, then the rest as 其他
        DataSet areas = call("SvrCardCusArea.execute");
        assertEquals(5, areas.size());
        // The area values add up to getData's total, so 16F with no area is counted too.
        assertEquals(total, areas.records().stream().mapToInt(row -> row.getInt("value")).sum());
        areas.last();
        // The last row is the catch-all 其他.
        assertEquals("其他", areas.getString("key"));
        assertEquals(5, call("SvrCrmStatis.getPieData1").size());
    }
}
