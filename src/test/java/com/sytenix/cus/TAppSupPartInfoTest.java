/*
 * Runs the supplier part browsing service as customer corp 912013 against one seeded supplier
 * corp. It checks which parts are listed, in what order, at what price and stock, and which links
 * or filters are refused. A @BeforeAll hook seeds MySQL rows and one Mongo record, then flushes
 * both part caches, and every test reads that shared data. The two tests that change rows put them
 * back in a finally block. The browse helper turns key/value pairs into the service head, and
 * codes reduces any result to its ordered list of Code_ values.
 */
package com.sytenix.cus;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sytenix.TestApp;
import com.sytenix.cus.services.CusPartInfoSession;
import com.sytenix.cus.services.SupPartInfoAgent;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mongo.MongoQuery;
import cn.cerc.mis.client.ServiceSign;
import site.diteng.common.admin.config.MongoTable;
import site.diteng.common.admin.other.RemoteToken;
import site.diteng.common.sign.CrmServices;

/** Customer corp 912013 browses supplier 912012 (its supplier 12S01); 12S02 has no link card, 12S03 one not in effect. */
class TAppSupPartInfoTest {
    /**
     * Every browse runs under this token, so the service treats corp 912013 as the calling
     * customer.
     */
    private static final IHandle CUS = new RemoteToken(TestApp.HANDLE, "912013");

    @BeforeAll
    static void start() throws Exception {
        TestApp.start();
        // insert ignore skips rows whose keys already exist, so reruns on the same database add
        // nothing. The statements are split on semicolons below, so no value may contain one.
        String seed = "insert ignore into supinfo (CorpNo_, Code_, ShortName_, VineCorp_) values ('912013', '12S01', '十二供应商',"
                + " '912012'), ('912013', '12S02', '无卡供应商', '912014'), ('912013', '12S03', '未生效供应商', '912015');"
                + "insert ignore into cusinfo (CorpNo_, Code_, ShortName_, VineCorp_, OutUPLevel_, Discount_, CusAreaControl_)"
                + " values ('912012', '12K01', '十二客户', '912013', 0, 0.9, 1);"
                + "insert ignore into SCMNetAccredit (CardNo_, SupCode_, CusCode_, Final_) values ('12CARD01', '912012',"
                + " '912013', 1), ('12CARD03', '912015', '912013', 0);"
                + "insert ignore into SCMSupBrand (CorpNo_, Brand_, ShareMode_, StockShare_) values ('912012', '12牌', 2, 1),"
                + " ('912012', '12B', 1, 0), ('912012', '12X', 1, 1);"
                + "insert ignore into CusShareBrand (CorpNo_, CusCode_, Brand_) values ('912012', '912013', '12B');"
                + "insert ignore into PartInfo (CorpNo_, Code_, Desc_, Brand_, OutUP_, ListUP_, ShareRate_, SalesStatus_,"
                + " PartViewTop_) values ('912012', '12A01', '扳手', '12牌', 100, 120, 5, 1, 1), ('912012', '12A02', '钳子',"
                + " '12牌', 50, 60, 5, 2, 0), ('912012', '12A03', '电钻', '12B', 300, 350, 5, 3, 0), ('912012', '12A04',"
                + " '锯子', '12X', 30, 35, 5, 1, 0), ('912012', '12A05', '锤子', '12牌', 20, 25, 5, 1, 0);"
                + "insert ignore into PartStock (CorpNo_, Code_, Stock_) values ('912012', '12A01', 3), ('912012', '12A02', 20),"
                + " ('912012', '12A03', 50), ('912012', '12A04', 9), ('912012', '12A05', 9);"
                + "insert ignore into partsalessort (CorpNo_, PartCode_, It_) values ('912012', '12A01', 1), ('912012',"
                + " '12A02', 2), ('912012', '12A03', 3);"
                + "insert ignore into PartAreaD (CorpNo_, CusCode_, PartCode_, Control_) values ('912012', '12K01', '12A05', 0);"
                + "insert ignore into collect (CorpNo_, SupCorpNo_, PartCode_, IsCollect_) values ('912013', '912012', '12A02',"
                + " 1), ('912013', '912012', '12A03', 0)";
        for (String statement : seed.split(";"))
            TestApp.sql(statement);
        MongoQuery mongo = new MongoQuery(TestApp.HANDLE);
        // The lookup comes first so that a rerun does not add a second sales record; 12A03 is the
        // only seeded part given one, with sales_ 7.
        mongo.add("select * from %s where corpNo_='912012' and partCode_='12A03'", MongoTable.getPartInfo()).open();
        if (mongo.eof()) {
            mongo.append().setValue("corpNo_", "912012").setValue("partCode_", "12A03").setValue("sales_", 7);
            mongo.post();
        }
        // Both caches are flushed only after all seeding, first on the supplier's side and then
        // the customer's.
        new CusPartInfoSession().flush(new RemoteToken(TestApp.HANDLE, "912012"));
        new SupPartInfoAgent().flush(CUS);
    }

    private static ServiceSign browse(Object... head) {
        // Arguments alternate key and value: browse("SupCode_", "12S01") sends a head with
        // SupCode_ set to 12S01.
        return CrmServices.TAppSupPartInfo.getSupPartList.callLocal(CUS, DataRow.of(head));
    }

    private static List<String> codes(DataSet dataSet) {
        // Keeps record order, so list assertions check ordering as well as membership.
        return dataSet.records().stream().map(row -> row.getString("Code_")).toList();
    }

    @Test
    void browseListsTheSharedPartsWithTheCustomersPricesAndSharedStock() {
        DataSet parts = browse("SupCode_", "12S01").dataOut();
        // 12X is not shared with this corp, 12A05 is hidden by the customer's area control
        assertEquals(List.of("12A03", "12A01", "12A02"), codes(parts));
        assertEquals("共找到 3 件符合查询条件相关的商品", parts.head().getString("message"));
        Map<String, DataRow> rows = parts.records().stream().collect(Collectors.toMap(row -> row.getString("Code_"), row -> row));
        // The expected 90 equals 12A01's OutUP_ of 100 times the 0.9 Discount_ seeded on the
        // supplier's customer card 12K01.
        assertEquals(90, rows.get("12A01").getDouble("OriUP_"), 0.001);
        // 12A01's stock of 3 comes back as the figure, while 12A02's stock of 20 is expected as
        // 有货. 12A03's brand 12B has StockShare_ 0, and its stock is expected blank.
        assertEquals("3", rows.get("12A01").getString("Stock_"));
        assertEquals("有货", rows.get("12A02").getString("Stock_"));
        assertEquals("", rows.get("12A03").getString("Stock_"));

        // Only 12A02 has seeded prices within 50..80 (OutUP_ 50, ListUP_ 60).
        assertEquals(List.of("12A02"), codes(browse("SupCode_", "12S01", "PriceFrom_", "50", "PriceTo_", "80").dataOut()));
        // A bracketed code list in SearchText_ limits the result to those parts, returned here as
        // 12A03 then 12A01 rather than in the order given.
        assertEquals(List.of("12A03", "12A01"), codes(browse("SupCode_", "12S01", "SearchText_", "[12A01,12A03]").dataOut()));
    }

    @Test
    void pricesAreZeroWhenTheUserHidesThem() throws Exception {
        // The option is removed in finally so that later tests see prices again.
        TestApp.sql("insert ignore into UserOptions (CorpNo_, UserCode_, Code_, Value_) values ('912013', '91100101',"
                + " 'ShowInUP', '1')");
        try {
            DataRow row = browse("SupCode_", "12S01", "SearchText_", "[12A01]").dataOut().current();
            assertEquals(0, row.getDouble("OriUP_"), 0.001);
            assertEquals(0, row.getDouble("ListUP_"), 0.001);
            assertEquals(0, row.getDouble("OutUP_"), 0.001);
        } finally {
            TestApp.sql("delete from UserOptions where CorpNo_='912013' and Code_='ShowInUP'");
        }
    }

    @Test
    void browseNeedsAnEffectiveLinkAndNumericPrices() {
        // 12S02 maps to corp 912014, which has no link card with this customer; 12S03 maps to
        // 912015, whose card has Final_ 0.
        assertEquals("你还未与上游 912014 进行互联！", browse("SupCode_", "12S02").message());
        assertEquals("你与上游 912015 互联的互联关系未生效！", browse("SupCode_", "12S03").message());
        assertEquals("最低价查询条件请输入数字", browse("SupCode_", "12S01", "PriceFrom_", "abc").message());
        // PriceFrom_ gets a valid 1 so that the refusal comes from PriceTo_.
        assertEquals("最高价查询条件请输入数字", browse("SupCode_", "12S01", "PriceFrom_", "1", "PriceTo_", "x").message());
    }

    @Test
    void frontPageListsComeOncePerStatusAndStayCached() throws Exception {
        SupPartInfoAgent agent = new SupPartInfoAgent();
        // Collectors.toMap throws on a repeated key, so each item key must be unique. Each item's
        // rows arrive as JSON and are decoded to read the codes.
        Map<String, List<String>> lists = agent.getPartInfoList(CUS, "12S01", 0, 10).stream().collect(Collectors
                .toMap(SupPartInfoAgent.PartInfo::getItem, item -> codes(new DataSet().setJson(item.dataSet()))));
        // Keys 1 to 3 match the SalesStatus_ of 12A01 to 12A03; 12A04 and 12A05 also have status 1
        // but are absent. Only 12A01 has PartViewTop_ 1 (key 98), and only 12A03 has a Mongo sales
        // record (key 99).
        assertEquals(Map.of("98", List.of("12A01"), "1", List.of("12A01"), "2", List.of("12A02"), "3", List.of("12A03"),
                "99", List.of("12A03")), lists);

        TestApp.sql("update PartInfo set SalesStatus_=4 where CorpNo_='912012' and Code_='12A02'");
        try {
            // The same agent is still expected to return five lists after the status change, and
            // the finally block restores status 2.
            assertEquals(5, agent.getPartInfoList(CUS, "12S01", 0, 10).size());
        } finally {
            TestApp.sql("update PartInfo set SalesStatus_=2 where CorpNo_='912012' and Code_='12A02'");
        }
    }

    @Test
    void favouritesAreTheCollectedPartsOfTheSupplier() {
        ServiceSign svr = new ServiceSign("SvrCusShareBrandCollectPart.execute").callLocal(CUS,
                DataRow.of("SupCorpNo_", "912012"));
        // 12A03 also has a collect row, but with IsCollect_ 0, so only 12A02 counts.
        assertEquals(List.of("12A02"), svr.dataOut().records().stream().map(row -> row.getString("PartCode_")).toList());
        assertEquals("供应商账套 不允许为空", new ServiceSign("SvrCusShareBrandCollectPart.execute").callLocal(CUS,
                new DataRow()).message());
        assertEquals(List.of("12A02"), codes(browse("SupCode_", "12S01", "IsCollect_", true).dataOut()));
    }
}
