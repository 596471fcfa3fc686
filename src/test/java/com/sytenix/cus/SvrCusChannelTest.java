/*
 * Tests the rules of the customer channel profit-allocation service on one seeded customer and two
 * channel suppliers. append sends one input row per channel code given, so repeating a code asks
 * for several allocation rows of that channel; modify always edits customer 6R01 and returns the
 * message, which is empty when the change is accepted. The steps build on each other, because the
 * totals checks add up rates already saved on other rows.
 */
package com.sytenix.cus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sytenix.TestApp;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.mis.client.ServiceSign;
import site.diteng.common.sign.AdminServices;

class SvrCusChannelTest {

    @BeforeAll
    static void start() throws Exception {
        TestApp.start();
        TestApp.sql("insert ignore into cusinfo (CorpNo_, Code_, ShortName_, Name_) values ('911001', '6R01', '六规甲', '六规甲公司')");
        TestApp.sql("insert ignore into supinfo (CorpNo_, Code_, ShortName_, Name_, SupType_) values"
                + " ('911001', '6RS1', '六规渠道甲', '六规渠道甲公司', 1), ('911001', '6RS2', '六规渠道乙', '六规渠道乙公司', 1)");
    }

    private static ServiceSign append(String cusCode, String... channels) {
        DataSet dataIn = new DataSet();
        for (String channel : channels)
            dataIn.append().setValue("cus_code_", cusCode).setValue("channel_code_", channel);
        return AdminServices.SvrCusChannel.appendCusChannel.callLocal(TestApp.HANDLE, dataIn);
    }

    private static String modify(int it, int type, double rate) {
        return AdminServices.SvrCusChannel.modify.callLocal(TestApp.HANDLE, DataRow.of("cus_code_", "6R01", "it_", it,
                "profit_allocation_type_", type, "cost_rate_", rate, "acc_code_", "")).message();
    }

    @Test
    void channelRulesOnTypesRatesAndTotals() {
        // An unknown customer is refused with its code in the message.
        assertEquals("6R99客户不存在", append("6R99", "6RS1").message());
        assertTrue(append("6R01", "6RS1", "6RS1", "6RS1").isOk());
        // A fourth row for 6RS1 is refused once its three types are used.
        assertEquals("添加失败，原因：所有分润类别已经存在", append("6R01", "6RS1").message());
        assertTrue(append("6R01", "6RS2", "6RS2").isOk());

        // rows 1-3 of 6RS1 take the types in order (fixed, turnover %, margin %), rows 4-5 of 6RS2 fixed and turnover %
        assertEquals("费用比率不能为负数", modify(2, 1, -1));
        // Row 2 cannot take type 2 because row 3 of the same channel already has it.
        assertEquals("保存失败，原因：6RS1分润类别为利差百分比已经存在", modify(2, 2, 10));
        assertEquals("", modify(2, 1, 70));
        // Turnover percentages of all rows are summed: 70 on row 2 plus 40 on row 5 is 110, above
        // 100.
        assertEquals("总成交额不能大于百分比", modify(5, 1, 40));
        assertEquals("", modify(3, 2, 100));
        // With row 3 at margin 100, 1 more on row 5 makes 101, so it is refused.
        assertEquals("总利差不能大于百分比", modify(5, 2, 1));

        DataSet rows = AdminServices.SvrCusChannel.search.callLocal(TestApp.HANDLE, DataRow.of("cus_code_", "6R01")).dataOut();
        assertEquals(5, rows.size());
        // The rate saved as 70 reads back as 0.7.
        assertTrue(rows.locate("it_", 2) && rows.getDouble("cost_rate_") == 0.7, rows.json());
        DataSet none = AdminServices.SvrCusChannel.searchChannel.callLocal(TestApp.HANDLE, DataRow.of("cus_code_", "6R01",
                "Code_", "6RS")).dataOut();
        // Only 6RS2, the channel still short of a type, is found for the code prefix.
        assertEquals(1, none.size());
        assertEquals("6RS2", none.getString("Code_"));
    }
}
