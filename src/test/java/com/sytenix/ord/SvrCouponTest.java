/*
 * Tests the SvrCoupon services remotely as supplier corp 912022. The call helper packs a head and
 * body rows into a DataSet. issue chains append, modify, saveConfig and updateFinal to make a live
 * coupon for chosen customers. The tests then check supplier-side editing, the part and customer
 * pickers, rebate and combination use on TranDEB orders, and the usage reports. lines reads an
 * order line back from TranDEB to check what a coupon added.
 */
package com.sytenix.ord;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sytenix.TestApp;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.client.ServiceSign;
import site.diteng.common.admin.other.RemoteToken;
import site.diteng.common.sign.TradeServices;

/** Supplier corp 912022 issues coupons to its customers 12K21 (corp 912023) and 12K22, as the mall calls it remotely. */
class SvrCouponTest {
    /**
     * Every SvrCoupon call in this class runs under this token, so it acts as corp 912022.
     */
    private static final IHandle SUP = new RemoteToken(TestApp.HANDLE, "912022");
    /**
     * Rebate config: 30 off once an order reaches 100. The service renders it as "返利 30 元，满 100
     * 元可用".
     */
    private static final String REBATE = "{\"head\":{\"Amount_\":100,\"CouponAmount_\":30}}";

    /**
     * The joined script is split on semicolons and run one statement at a time, so no value in it
     * may contain a semicolon. 12K21 has VineCorp_ 912023 and 12K22 has none, which is what
     * issue's body rows mirror.
     */
    @BeforeAll
    static void start() throws Exception {
        TestApp.start();
        for (String statement : ("insert ignore into cusinfo (CorpNo_, Code_, ShortName_, SalesCode_, CusType_, VineCorp_)"
                + " values ('912022', '12K21', '券客户甲', '91202201', '1', '912023'), ('912022', '12K22', '券客户乙',"
                + " '91202201', '1', '');"
                + "insert ignore into s_userinfo (CorpNo_, Code_, Name_) values ('912022', '91202201', '券业务员');"
                + "insert ignore into UserOptions (CorpNo_, UserCode_, Code_, Value_) values ('912022', '91100101',"
                + " 'ShowAllCus', '1');"
                + "insert ignore into PartInfo (CorpNo_, Code_, Desc_, Brand_) values ('912022', '12Q01', '螺丝', '12牌'),"
                + " ('912022', '12Q02', '螺母', '12牌'), ('912022', '12Q03', '垫片', '12牌')").split(";"))
            TestApp.sql(statement);
    }

    /**
     * Copies head into the DataSet head and each body row into a new record, in the given order.
     * It calls SvrCoupon.<method> as SUP and returns the ServiceSign, whose isOk, message and
     * dataOut the tests read.
     */
    private static ServiceSign call(String method, DataRow head, DataRow... body) {
        DataSet dataIn = new DataSet();
        dataIn.head().copyValues(head);
        for (DataRow row : body)
            dataIn.append().current().copyValues(row);
        return new ServiceSign("SvrCoupon." + method).callRemote(SUP, dataIn);
    }

    /** A coupon of the kind with the config, granted to the customers, in effect. */
    private static String issue(String kind, String config, String... cusCodes) {
        // Class_ takes a kind and a label joined by a backtick, like "couponRebate`返利券" below. The
        // generated coupon code comes back in the output head.
        String code = call("append", DataRow.of("BeginDate_", "2020-01-01", "EndDate_", "2099-12-31", "Class_", kind + "`x",
                "Num_", 10)).dataOut().head().getString("Code_");
        // Gives 12K21 its VineCorp_ 912023 and every other customer a blank one.
        DataRow[] body = List.of(cusCodes).stream().map(cus -> DataRow.of("It_", 0, "CusCode_", cus, "VineCorp_",
                "12K21".equals(cus) ? "912023" : "")).toArray(DataRow[]::new);
        assertTrue(call("modify", DataRow.of("Code_", code, "Subject_", "券" + code, "BeginDate_", "2020-01-01",
                "EndDate_", "2099-12-31", "Num_", 10), body).isOk());
        // The config must be saved before updateFinal: an unconfigured coupon is refused, as the
        // first test shows.
        assertTrue(call("saveConfig", DataRow.of("Code_", code, "Config_", config)).isOk());
        assertTrue(call("updateFinal", DataRow.of("Code_", code, "Final_", true)).isOk());
        return code;
    }

    /**
     * Keeps record order, so list equality checks also check the order of the service's output.
     */
    private static List<String> column(DataSet dataSet, String field) {
        return dataSet.records().stream().map(row -> row.getString(field)).toList();
    }

    @Test
    void supplierAppendsModifiesConfirmsCopiesAndDeletesCoupons() throws Exception {
        assertEquals("生效日期不允许为空！", call("append", DataRow.of("BeginDate_", "", "EndDate_", "2099-12-31", "Class_",
                "couponRebate`返利券")).message());
        // With YHQ100000 already present, the next append is given YHQ100001.
        TestApp.sql("insert into t_coupon_h (CorpNo_, Code_, Subject_) values ('912022', 'YHQ100000', '十二')");
        String code = call("append", DataRow.of("BeginDate_", "2020-01-01", "EndDate_", "2099-12-31", "Class_",
                "couponRebate`返利券", "Num_", 5, "Remark_", "十二返利")).dataOut().head().getString("Code_");
        assertEquals("YHQ100001", code);
        assertTrue(column(call("search", DataRow.of("SearchText_", "十二返利")).dataOut(), "Code_").contains(code));

        DataRow head = DataRow.of("Code_", code, "Subject_", "十二返利券", "BeginDate_", "2020-01-01", "EndDate_",
                "2099-12-31", "Num_", 0);
        // A quantity of 0 is refused. The same head with 5 and two customer rows is accepted.
        assertEquals("发行数量不允许小于等于0", call("modify", head).message());
        assertTrue(call("modify", head.setValue("Num_", 5), DataRow.of("It_", 0, "CusCode_", "12K21"),
                DataRow.of("It_", 0, "CusCode_", "12K22")).isOk());
        // Once the customer rows exist, a change of quantity is refused. The message calls those
        // rows usage details.
        assertEquals("已存在优惠券使用明细，不允许修改发行数量", call("modify", DataRow.of("Code_", code, "Subject_", "x",
                "BeginDate_", "2020-01-01", "EndDate_", "2099-12-31", "Num_", 6)).message());
        DataSet coupon = call("download", DataRow.of("Code_", code)).dataOut();
        assertEquals("十二返利券", coupon.head().getString("Subject_"));
        assertEquals(List.of("券客户甲", "券客户乙"), column(coupon, "CusName_"));

        assertEquals("此优惠券还未进行配置，不允许生效！", call("updateFinal", DataRow.of("Code_", code, "Final_", true)).message());
        call("saveConfig", DataRow.of("Code_", code, "Config_", REBATE));
        assertTrue(call("updateFinal", DataRow.of("Code_", code, "Final_", true)).isOk());
        // The copy is not final, carries the same config, and has the same two customer rows.
        // Deleting it makes download report that the coupon does not exist.
        String copy = call("copyCoupon", DataRow.of("CopyCode_", code)).dataOut().head().getString("Code_");
        DataSet copied = call("download", DataRow.of("Code_", copy)).dataOut();
        assertFalse(copied.head().getBoolean("Final_"));
        assertEquals(REBATE, copied.head().getString("Config_"));
        assertEquals(2, copied.size());
        assertTrue(call("delete", DataRow.of("Code_", copy)).isOk());
        assertEquals("优惠券不存在！", call("download", DataRow.of("Code_", copy)).message());
    }

    @Test
    void pickersOfferPartsNotYetInTheConfigAndTheCustomers() {
        // For a rebate coupon, parts already in the config are dropped from the picker. Of 12Q01
        // and 12Q03 only 12Q03 is returned.
        String code = issue("couponRebate", "{\"head\":{\"CouponAmount_\":5},\"body\":[{\"PartCode_\":\"12Q01\"}]}",
                "12K21");
        assertEquals(List.of("12Q03"), column(call("searchPart", DataRow.of("Code_", code, "SearchText_", "[12Q01,12Q03]"))
                .dataOut(), "Code_"));
        // For a combination coupon the same search keeps 12Q01 even though its config holds it.
        String combination = issue("couponCombination", "{\"body\":[{\"PartCode_\":\"12Q01\"}]}", "12K21");
        assertEquals(List.of("12Q01"), column(call("searchPart", DataRow.of("Code_", combination, "SearchText_",
                "[12Q01]")).dataOut(), "Code_"));
        // Both customers match 券客户, and 12K22 comes first.
        assertEquals(List.of("12K22", "12K21"), column(call("searchCus", DataRow.of("SearchText_", "券客户")).dataOut(),
                "Code_"));
    }

    @Test
    void customerUsesARebateOnceOnAnOrder() throws Exception {
        // Order DE12021 totals 150, above the rebate's 100 threshold.
        TestApp.sql("insert into TranDEB (CorpNo_, TBNo_, It_, PartCode_, Num_, OriUP_, OriAmount_) values"
                + " ('912022', 'DE12021', 1, '12Q01', 10, 15, 150)");
        String code = issue("couponRebate", REBATE, "12K21");
        // Status_ 0 lists the unused coupons of corp 912023, the linked corp of 12K21.
        assertTrue(column(TradeServices.SvrCoupon.getMyCoupon.callRemote(SUP, DataRow.of("VineCorp_", "912023",
                "Status_", 0)).dataOut(), "Code_").contains(code));
        DataSet usable = TradeServices.SvrCoupon.getCouponData.callRemote(SUP, DataRow.of("CusCode_", "12K21", "TBNo_",
                "DE12021")).dataOut();
        assertTrue(usable.locate("Code_", code));
        assertEquals("返利 30 元，满 100 元可用", usable.getString("ConfigInfo"));
        // An order number starting AG is refused for coupon use, while DE is accepted.
        assertEquals("此单别暂不支持优惠券使用", TradeServices.SvrCoupon.getCouponData.callRemote(SUP, DataRow.of("CusCode_",
                "12K21", "TBNo_", "AG12021")).message());

        DataRow use = DataRow.of("CusCode_", "12K21", "TBNo_", "DE12021", "Code_", code);
        // The first select succeeds, and a repeat of it is refused. 12K22 was never granted this
        // coupon and is refused too.
        assertTrue(TradeServices.SvrCoupon.selectCoupon.callRemote(SUP, use).isOk());
        assertEquals("此优惠券已使用，不允许再次使用！", TradeServices.SvrCoupon.selectCoupon.callRemote(SUP, use).message());
        assertEquals("您无法使用此优惠券！", TradeServices.SvrCoupon.selectCoupon.callRemote(SUP, DataRow.of("CusCode_",
                "12K22", "TBNo_", "DE12021", "Code_", code)).message());
        // Using the rebate adds a line with part code {09} and amount -30 to DE12021. After that,
        // Status_ 1 lists the coupon as used.
        assertEquals(-30, lines("DE12021", "{09}").getDouble("OriAmount_"), 0.001);
        assertTrue(column(TradeServices.SvrCoupon.getMyCoupon.callRemote(SUP, DataRow.of("CusCode_", "12K21", "Status_",
                1)).dataOut(), "Code_").contains(code));
    }

    @Test
    void combinationCouponAddsTheChosenGiftsFree() throws Exception {
        TestApp.sql("insert into TranDEB (CorpNo_, TBNo_, It_, PartCode_, Num_, OriUP_, OriAmount_) values"
                + " ('912022', 'DE12022', 1, '12Q01', 10, 15, 150), ('912022', 'DE12023', 1, '12Q02', 10, 15, 150)");
        // 12Q01 is the required part, with a threshold of 100. 12Q02 and 12Q03 are free gifts to
        // pick from.
        String code = issue("couponCombination", "{\"head\":{\"Amount_\":100},\"body\":[{\"PartCode_\":\"12Q01\"},"
                + "{\"PartCode_\":\"12Q02\",\"IsFree_\":true},{\"PartCode_\":\"12Q03\",\"IsFree_\":true}]}", "12K21");
        DataRow head = DataRow.of("CusCode_", "12K21", "TBNo_", "DE12023");
        // DE12023 holds only 12Q02 and not 12Q01, and the coupon is not offered for it.
        assertFalse(TradeServices.SvrCoupon.getCouponData.callRemote(SUP, head).dataOut().locate("Code_", code));
        DataSet dataIn = new DataSet();
        dataIn.head().copyValues(DataRow.of("CusCode_", "12K21", "TBNo_", "DE12022", "Code_", code));
        // The body row picks gift 12Q03 with quantity 2. It is added at amount 0, and 12Q02, not
        // picked, is not added (lines returns an empty row).
        dataIn.append().setValue("PartCode_", "12Q03").setValue("Num_", 2);
        assertTrue(TradeServices.SvrCoupon.selectCoupon.callRemote(SUP, dataIn).isOk());
        DataRow gift = lines("DE12022", "12Q03");
        assertEquals(2, gift.getDouble("Num_"), 0.001);
        assertEquals(0, gift.getDouble("OriAmount_"), 0.001);
        assertEquals(0, lines("DE12022", "12Q02").size());
    }

    @Test
    void reportsShowGrantsUnusedRebatesAndUses() throws Exception {
        String code = issue("couponRebate", REBATE, "12K21", "12K22");
        // Hand-built order OD12021 for 12K22 carries a {09} line of -30 as a used rebate.
        TestApp.sql("insert into OrdB (CorpNo_, TBNo_, It_, PartCode_, Desc_, OriAmount_, Final_) values"
                + " ('912022', 'OD12021', 1, '{09}', '十二返利', -30, 1)");
        TestApp.sql("insert into OrdH (CorpNo_, TBNo_, TBDate_, CusCode_) values ('912022', 'OD12021', '2021-01-01', '12K22')");
        DataSet detail = call("searchCusUseDetail", DataRow.of("CusCode_", "12K22")).dataOut();
        assertTrue(detail.locate("Code_", code));
        assertEquals("券客户乙", detail.getString("CusName_"));
        DataSet unused = call("searchCusCoupon", DataRow.of("CusCode_", "12K22")).dataOut();
        // At least 30, since other tests in this class also grant rebates to 12K22.
        assertTrue(unused.getDouble("CouponAmount_") >= 30);
        assertEquals("客户代码不允许为空！", call("couponUseDetail", new DataRow()).message());
        // The use report needs a customer code. It lists the order's use of 30 and the grant,
        // keyed by the coupon code in TBNo_ with AddAmount_ 30.
        DataSet uses = call("couponUseDetail", DataRow.of("CusCode_", "12K22")).dataOut();
        assertTrue(uses.locate("TBNo_", "OD12021"));
        assertEquals(30, uses.getDouble("UseAmount_"), 0.001);
        assertTrue(uses.locate("TBNo_", code));
        assertEquals(30, uses.getDouble("AddAmount_"), 0.001);
    }

    /**
     * Returns the first TranDEB row of corp 912022 for the order and part. When none exists it
     * returns an empty DataRow, so callers can test size() for 0.
     */
    private static DataRow lines(String tbNo, String partCode) {
        MysqlQuery query = new MysqlQuery(SUP);
        query.add("select * from %s", "TranDEB");
        query.addWhere().eq("CorpNo_", "912022").eq("TBNo_", tbNo).eq("PartCode_", partCode).build();
        query.openReadonly();
        return query.eof() ? new DataRow() : query.current();
    }
}
