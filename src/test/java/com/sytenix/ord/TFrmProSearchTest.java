/*
 * Drives the online mall pages and services as the signed-in corp 911001 buying from supplier corp
 * 911002. page and phone fetch a form's HTML in desktop or phone mode, location reads where a form
 * redirects, and newOrder and lines create and read draft orders at the supplier through
 * TradeServices.TAppTranDE, called remotely under SUP's token. start flushes two part-info caches,
 * then inserts an ad, two coupons for customer C00001, ledger balances and three posted documents,
 * with insert ignore so a rerun on the same database doesn't fail. The tests assert on text and
 * links in the returned pages; one restores the chosen supplier and the accreditation rows in a
 * finally block because other tests depend on both.
 */
package com.sytenix.ord;

import static com.sytenix.TestApp.location;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sytenix.TestApp;
import com.sytenix.cus.services.CusPartInfoSession;
import com.sytenix.cus.services.SupPartInfoAgent;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.mis.other.MemoryBuffer;
import site.diteng.common.admin.config.MallConfig;
import site.diteng.common.admin.other.RemoteToken;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.sign.TradeServices;

/** The online mall of the signed-in corp 911001 at its seeded supplier 911002 (its supplier S00001, customer C00001). */
class TFrmProSearchTest {
    /**
     * Supplier token: order calls and one cache flush run under it, while pages and the other
     * flush use TestApp.HANDLE.
     */
    private static final RemoteToken SUP = new RemoteToken(TestApp.HANDLE, "911002");

    @BeforeAll
    static void start() throws Exception {
        TestApp.start();
        // Clears the part-info caches on both sides before any page is read.
        new SupPartInfoAgent().flush(TestApp.HANDLE);
        new CusPartInfoSession().flush(SUP);
        // The two ARAPamount rows give C00001 a closing of 100 for the month before the queried
        // one, then 100 + 500 − 50 − 200 = 350 for the queried month, the 350
        // checkTheStatementWithTheSupplier expects; the BC, AG and AR documents of 500, 50 and 200
        // back its detail page. YHQ130001's config holds Amount_ 50 and CouponAmount_ 5, and
        // YHQ130002 is a combination with JG1001 plus one free YP3001.
        String seed = "insert ignore into SupCorpAD (UID_, CorpNo_, Source_, SrcType_, FileUrl_) values (1301, '911002', 'pc', 5,"
                + " 'images/13ad.png');"
                + "insert ignore into t_coupon_h (CorpNo_, Code_, Subject_, BeginDate_, EndDate_, Final_, Num_, Class_, Config_)"
                + " values ('911002', 'YHQ130001', '十三返利', curdate(), curdate() + interval 9 day, 1, 1, 'couponRebate',"
                + " '{\"head\":{\"Amount_\":50,\"CouponAmount_\":5}}'), ('911002', 'YHQ130002', '十三组合', curdate(),"
                + " curdate() + interval 9 day, 1, 1, 'couponCombination', '{\"head\":{\"Amount_\":100},\"body\":[{\"PartCode_\":"
                + "\"JG1001\"},{\"PartCode_\":\"YP3001\",\"IsFree_\":true,\"Num_\":1}]}');"
                + "insert ignore into t_coupon_b (UID_, CorpNo_, Code_, It_, CusCode_, VineCorp_) values (1301, '911002',"
                + " 'YHQ130001', 1, 'C00001', '911001'), (1302, '911002', 'YHQ130002', 1, 'C00001', '911001');"
                + "insert ignore into ARAPamount (CorpNo_, ObjCode_, YM_, TB_, EndAmount_) values ('911002', 'C00001', 201311,"
                + " 'AR', 100);"
                + "insert ignore into ARAPamount (CorpNo_, ObjCode_, YM_, TB_, InitAmount_, AddAmount_, BackAmount_,"
                + " ActualAmount_, EndAmount_) values ('911002', 'C00001', 201312, 'AR', 100, 500, 50, 200, 350);"
                + "insert ignore into TranB1H (CorpNo_, TB_, TBNo_, TBDate_, CusCode_, TOriAmount_, Status_, Final_) values"
                + " ('911002', 'BC', 'BC1312050001', '2013-12-05', 'C00001', 500, 1, 1);"
                + "insert ignore into TranB2H (CorpNo_, TB_, TBNo_, TBDate_, CusCode_, TOriAmount_, Status_, Final_) values"
                + " ('911002', 'AG', 'AG1312060001', '2013-12-06', 'C00001', 50, 1, 1);"
                + "insert ignore into ARCashH (CorpNo_, TB_, TBNo_, TBDate_, ObjCode_, Amount_, Status_, Final_) values"
                + " ('911002', 'AR', 'AR1312070001', '2013-12-07', 'C00001', 200, 1, 1)";
        // Each insert runs on its own, so no value in the seed string may contain a semicolon.
        for (String statement : seed.split(";"))
            TestApp.sql(statement);
    }

    /**
     * The boolean picks the desktop (false) or phone (true) layout, as it does in location.
     */
    private static String page(String path) throws Exception {
        return TestApp.page(path, false);
    }

    private static String phone(String path) throws Exception {
        return TestApp.page(path, true);
    }

    /**
     * URL-encodes Chinese query values as UTF-8.
     */
    private static String enc(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }

    /** A draft order of 911001 at the supplier (not the user's cart) with one line. */
    private static String newOrder(String partCode, double num, double up) {
        // The supplier opens a draft header for customer corp 911001 and returns its TBNo_; modify
        // then writes today's dates and one line, It_ 1, whose OriAmount_ is num × up, such as 5 ×
        // 26 = 130 in the coupon test.
        String tbNo = TradeServices.TAppTranDE.append.callRemote(SUP, DataRow.of("CusCorpNo_", "911001", "operator_", "13TEST"))
                .dataOut().head().getString("TBNo_");
        DataSet order = new DataSet();
        order.head().setValue("TBNo_", tbNo).setValue("TBDate_", new FastDate()).setValue("ReceiveDate_", new FastDate());
        order.append().setValue("It_", 1).setValue("PartCode_", partCode).setValue("Desc_", partCode).setValue("Num_", num)
                .setValue("OriUP_", up).setValue("OriAmount_", num * up);
        assertTrue(TradeServices.TAppTranDE.modify.callRemote(SUP, order).isOk());
        return tbNo;
    }

    /**
     * Reads the order back from the supplier so tests can locate lines by part code.
     */
    private static DataSet lines(String tbNo) {
        return TradeServices.TAppTranDE.download.callRemote(SUP, DataRow.of("TBNo_", tbNo)).dataOut();
    }

    @Test
    void openTheMallOrLearnThatNoSupplierIsLinked() throws Exception {
        // With a supplier code set, the entry form sends both layouts to the mall home.
        MallConfig.setSupCode(TestApp.HANDLE, "S00001");
        assertEquals("TFrmProSearch.mallIndex", location("/forms/TFrmSupFirst", false));
        assertEquals("TFrmProSearch.mallIndex", location("/forms/TFrmSupFirst", true));
        // every effective card of 911001 as a customer (other tests link it to suppliers of their own) is set aside
        TestApp.sql("update SCMNetAccredit set Final_=-1 where CusCode_='911001' and Final_=1");
        // With no supplier code and no effective card left, the entry form falls back to the
        // purchase module menu and leaves its message in the user form buffer keyed 91100101 for
        // FrmDefault.moduleMenu; the search page shows the same message.
        MallConfig.del(TestApp.HANDLE, "supCode");
        try {
            assertEquals("FrmDefault.moduleMenu?module=TPur", location("/forms/TFrmSupFirst", false));
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, "91100101", "FrmDefault.moduleMenu")) {
                assertTrue(buff.getString("msg").startsWith("您当前还未与任何上游供应商进行对接"), buff.getString("msg"));
            }
            assertTrue(page("/forms/TFrmProSearch").contains("您当前还未与任何上游供应商进行对接"));
        } finally {
            // Brings the cards back to Final_ 1 and sets the supplier code again whether or not
            // the asserts passed.
            TestApp.sql("update SCMNetAccredit set Final_=1 where CusCode_='911001' and Final_=-1");
            MallConfig.setSupCode(TestApp.HANDLE, "S00001");
        }
    }

    @Test
    void chooseTheSupplierAndSeeItsCompanyCard() throws Exception {
        // The supplier list links to selectSup for 911002 and shows its business scope on both
        // layouts; an empty supCorpNo sends back to the list, which then shows the empty-supplier
        // message, while 911002 leads to the mall of its code S00001, or to sourcePage when one is
        // given.
        String list = page("/forms/TFrmProSearch");
        assertTrue(list.contains("TFrmProSearch.selectSup?supCorpNo=911002") && list.contains("五金工具、电动工具、劳保用品"), list);
        assertTrue(phone("/forms/TFrmProSearch").contains("TFrmProSearch.selectSup?supCorpNo=911002"));
        assertEquals("TFrmProSearch", location("/forms/TFrmProSearch.selectSup?supCorpNo=", false));
        assertTrue(page("/forms/TFrmProSearch").contains("供应商帐套不允许为空！"));
        assertEquals("TFrmProSearch.mallIndex?code=S00001", location("/forms/TFrmProSearch.selectSup?supCorpNo=911002", false));
        assertEquals("TFrmProSearch.myCollect",
                location("/forms/TFrmProSearch.selectSup?supCorpNo=911002&sourcePage=TFrmProSearch.myCollect", false));
        // The company card shows the full name and links back to choosing this supplier.
        String card = page("/forms/TFrmProSearch.showOurInfo?corpNo=911002");
        assertTrue(card.contains("企业全称: 演示供应商有限公司") && card.contains("TFrmProSearch.selectSup?supCorpNo=911002"), card);
    }

    @Test
    void followAndUnfollowSuppliers() throws Exception {
        // setFollow answers with plain text naming the corp, showMoreSup marks followed suppliers
        // as checked and leaves no box checked once 911002 is unfollowed, and an empty corpNo gets
        // a JSON error instead.
        assertEquals("【911002】 关注成功！", page("/forms/TFrmProSearch.setFollow?corpNo=911002&follow=true"));
        assertTrue(page("/forms/TFrmProSearch.showMoreSup").contains("value=\"911002\" checked"));
        assertEquals("【911002】 已取消关注！", page("/forms/TFrmProSearch.setFollow?corpNo=911002&follow=false"));
        assertFalse(page("/forms/TFrmProSearch.showMoreSup").contains("checked"));
        assertEquals("{\"msg\":\"供应商帐套不允许为空！\"}", page("/forms/TFrmProSearch.setFollow?corpNo="));
    }

    @Test
    void mallHomeShowsAdsNewsAndTheListsBySalesStatus() throws Exception {
        // The desktop home for S00001 must show the ad image inserted in start, a news title and
        // the more-goods link for salesStatus 3; the phone home without a code shows other news
        // and goods and not the screwdriver set.
        String home = page("/forms/TFrmProSearch.mallIndex?code=S00001");
        assertTrue(home.contains("images/13ad.png") && home.contains("精工扳手系列新品上市")
                && home.contains("TFrmProSearch.moreGoods?salesStatus=3&amp;code=S00001") && home.contains("螺丝刀套装"), home);
        String phoneHome = phone("/forms/TFrmProSearch.mallIndex");
        assertTrue(phoneHome.contains("春季电动工具促销") && phoneHome.contains("充电电钻"), phoneHome);
        assertFalse(phoneHome.contains("螺丝刀套装"), phoneHome);
    }

    @Test
    void searchAndBrowseTheCatalogue() throws Exception {
        // A brand filter keeps only that brand's parts, salesStatus 3 keeps only parts of that
        // status, and getPartList returns the child codes of model JG1100 as JSON.
        String brand = page("/forms/TFrmProSearch.commoditySearch?brand=" + enc("安达") + "&class1=&class2=&searchBox=&submit=search");
        assertTrue(brand.contains("充电电钻") && brand.contains("角磨机") && !brand.contains("活动扳手"), brand);
        String more = page("/forms/TFrmProSearch.moreGoods?salesStatus=3");
        assertTrue(more.contains("螺丝刀套装") && !more.contains("钢丝钳"), more);
        assertEquals("{\"partCodes\":[\"JG1101\",\"JG1102\"]}", page("/forms/TFrmProSearch.getPartList?partCode=JG1100&supCode=S00001"));
        String filter = "/forms/TFrmProSearch.commodityClassification?brand=&class1=&class2=&searchBox=&submit=search";
        // On the phone a non-numeric priceFrom is refused with a message, while a 1 to 10 range
        // leaves out dearer parts.
        assertTrue(phone(filter + "&priceFrom=abc&priceTo=").contains("最低价查询条件请输入数字"));
        String cheap = phone(filter + "&priceFrom=1&priceTo=10");
        assertTrue(cheap.contains("劳保手套") && !cheap.contains("钢丝钳"), cheap);
        String classic = phone("/forms/TFrmProSearch.salesStatusList?salesStatus=4&searchBox=");
        assertTrue(classic.contains("充电电钻") && !classic.contains("角磨机"), classic);
        String info = phone("/forms/TFrmProSearch.getProductInfo?supCode=S00001&searchText=&pattern=" + enc("品牌") + "&brand="
                + enc("优品"));
        assertTrue(info.contains("劳保手套") && !info.contains("钢丝钳"), info);
    }

    @Test
    void productDetailShowsThePartAndItsPacksOrRefusesAnUnknownPart() throws Exception {
        // A part's detail shows its promotion pack and a 0.9 discount, model JG1100 lists its
        // child codes with their spec buttons, and an unknown code reports that no supplier part
        // was found.
        String detail = page("/forms/TFrmProSearch.productDetail?partCode=AD2001&supCode=S00001");
        assertTrue(detail.contains("充电电钻") && detail.contains("促销包：单项打折") && detail.contains("当前商品折扣: 0.9"), detail);
        String model = page("/forms/TFrmProSearch.productDetail?partCode=JG1100&supCode=S00001");
        assertTrue(model.contains("JG1101") && model.contains("JG1102") && model.contains(">10mm</button>"), model);
        assertTrue(page("/forms/TFrmProSearch.productDetail?partCode=13NONE&supCode=S00001").contains("未查询到上游商品，请确认上游是否授权"));
        // On the phone JG1001 shows the combination pack from YHQ130002 with another part of that
        // pack.
        String onPhone = phone("/forms/TFrmProSearch.productDetail?partCode=JG1001&supCode=S00001");
        assertTrue(onPhone.contains("促销包：组合优惠") && onPhone.contains("劳保手套"), onPhone);
    }

    @Test
    void collectAndUncollectParts() throws Exception {
        // Collecting answers with a JSON success message; the part then shows in the collection on
        // both layouts and as collected on its phone detail until cancelCollect, after which the
        // detail offers the plain collect button again.
        assertTrue(page("/forms/TFrmProSearch.addCollect?partCode=JG1003").contains("\"msg\":\"收藏成功\""));
        String collected = page("/forms/TFrmProSearch.myCollect");
        assertTrue(collected.contains("螺丝刀套装") && collected.contains("库存量: <i>0 套</i>"), collected);
        assertTrue(phone("/forms/TFrmProSearch.myCollect?class1=").contains("螺丝刀套装"));
        assertTrue(phone("/forms/TFrmProSearch.productDetail?partCode=JG1003&supCode=S00001").contains("已收藏"));
        assertTrue(page("/forms/TFrmProSearch.cancelCollect?partCode=JG1003").contains("\"msg\":\"取消收藏成功\""));
        assertFalse(page("/forms/TFrmProSearch.myCollect").contains("螺丝刀套装"));
        assertTrue(phone("/forms/TFrmProSearch.productDetail?partCode=JG1003&supCode=S00001").contains(">收藏<"));
    }

    @Test
    void readTheSuppliersNews() throws Exception {
        // The news fits one page; a non-numeric pageno puts the NumberFormatException text for "x"
        // into the page, and newsDetails finds an item by its title.
        String list = page("/forms/TFrmProSearch.newsMore");
        assertTrue(list.contains("精工扳手系列新品上市") && list.contains("共1页"), list);
        assertTrue(page("/forms/TFrmProSearch.newsMore?pageno=x").contains("For input string: \"x\""));
        assertTrue(phone("/forms/TFrmProSearch.newsMore").contains("春季电动工具促销"));
        assertTrue(page("/forms/TFrmProSearch.newsDetails?title=" + enc("春季电动工具促销")).contains("安达充电电钻限时九折"));
    }

    @Test
    void listMyCouponsAndUseThemOnAnOrder() throws Exception {
        // The desktop list filters by Status_ and the phone list by status; both offer useCoupon
        // links for the coupons inserted in start.
        assertTrue(page("/forms/FrmMyCoupon?Status_=0&submit=search").contains("TFrmProSearch.useCoupon?couponCode=YHQ130001"));
        assertTrue(phone("/forms/FrmMyCoupon?status=0").contains("TFrmProSearch.useCoupon?couponCode=YHQ130002"));
        // An unknown coupon is refused, and YHQ130002's page lists the parts it applies to but not
        // its free gift.
        assertTrue(page("/forms/TFrmProSearch.useCoupon?couponCode=13XYZ").contains("您无法使用此优惠券！"));
        String parts = page("/forms/TFrmProSearch.useCoupon?couponCode=YHQ130002");
        assertTrue(parts.contains("限时优惠：十三组合") && parts.contains("活动扳手") && !parts.contains("劳保手套"), parts);

        // An order of 5 × 26 = 130 for JG1001; an empty code sends back to selectCoupon, which
        // asks for a coupon and offers YHQ130001.
        String tbNo = newOrder("JG1001", 5, 26);
        String query = "?tbNo=" + tbNo + "&cusCode=C00001";
        assertEquals("FrmMyCoupon.selectCoupon", location("/forms/FrmMyCoupon.confirmCoupon" + query + "&code=", false));
        String choose = page("/forms/FrmMyCoupon.selectCoupon" + query);
        assertTrue(choose.contains("请先选择优惠券！") && choose.contains("value=\"YHQ130001\""), choose);
        // Confirming YHQ130001 returns to the order form and adds a line with part code {09} and
        // OriAmount_ -5, the negative of CouponAmount_ 5 in its config.
        assertEquals("TFrmTranDE.modify", location("/forms/FrmMyCoupon.confirmCoupon" + query + "&code=YHQ130001", false));
        DataSet order = lines(tbNo);
        assertTrue(order.locate("PartCode_", "{09}"));
        assertEquals(-5, order.getDouble("OriAmount_"), 0.001);

        // The gift choice is capped at one and offered as part`num, YP3001`1, from YHQ130002's
        // body; posting checkBoxName[] with that value adds YP3001 to the order, and posting none
        // is refused.
        String gifts = page("/forms/FrmMyCoupon.selectFreePart" + query + "&couponCode=YHQ130002");
        assertTrue(gifts.contains("您最多可以选择1个赠品！") && gifts.contains("YP3001`1"), gifts);
        String done = TestApp.page("/forms/FrmMyCoupon.confirmFreePart" + query + "&code=YHQ130002", false, "checkBoxName[]",
                "YP3001`1");
        assertTrue(done.contains("\"result\":true"), done);
        assertTrue(lines(tbNo).locate("PartCode_", "YP3001"));
        assertTrue(page("/forms/FrmMyCoupon.confirmFreePart" + query + "&code=YHQ130002").contains("请先选择需要的赠品"));
    }

    @Test
    void followOrdersOnThePhone() throws Exception {
        // An order of 3 × 20 for JG1002 shows in the phone list for status -1 and opens as a draft
        // that can be submitted.
        String tbNo = newOrder("JG1002", 3, 20);
        assertTrue(phone("/forms/TFrmProSearch.order?status=-1").contains("订单单号：" + tbNo));
        String detail = phone("/forms/TFrmProSearch.orderDetail?tbNo=" + tbNo);
        assertTrue(detail.contains("订单状态：草稿状态") && detail.contains("李四") && detail.contains("提交订单"), detail);
        // Each step is status, expected message, expected state, run in this order: submit makes
        // it effective, 0 returns it to draft, -1 voids it, and a further submit fails and leaves
        // it voided.
        String[][] steps = { { "1", "单据提交成功！", "订单状态：生效状态" }, { "0", "单据撤销成功！", "订单状态：草稿状态" },
                { "-1", "单据作废成功！", "订单状态：作废状态" }, { "1", "单据提交失败，原因：", "订单状态：作废状态" } };
        for (String[] step : steps) {
            // Neither updateStatus nor the following orderDetail carries a tbNo, so each step acts
            // on the order that orderDetail opened last.
            assertEquals("TFrmProSearch.orderDetail", location("/forms/TFrmProSearch.updateStatus?status=" + step[0], true));
            String page = phone("/forms/TFrmProSearch.orderDetail");
            assertTrue(page.contains(step[1]) && page.contains(step[2]), page);
        }
        // Once voided, the order is no longer in the status -1 list; shopCar on the phone
        // redirects to the order form.
        assertFalse(phone("/forms/TFrmProSearch.order?status=-1").contains("订单单号：" + tbNo));
        assertEquals("TFrmTranDE.modify", location("/forms/TFrmProSearch.shopCar", true));
    }

    @Test
    void checkTheStatementWithTheSupplier() throws Exception {
        // The statement for the queried month shows the 350 balance and links to that range's
        // detail, an empty supCode reports that the supplier can't be found, and the detail lists
        // the three documents with sales of 500 and a payable of 350.
        String bill = page("/forms/TFrmProSearch.checkBill?supCode=S00001&YMFrom=201312&YMTo=201312&submit=search");
        assertTrue(bill.contains(">350<") && bill.contains("TFrmProSearch.showBillDetail?cusCode=C00001&amp;supCorpNo=911002"
                + "&amp;ymFrom=201312&amp;ymTo=201312"), bill);
        assertTrue(page("/forms/TFrmProSearch.checkBill?supCode=").contains("找不到供应商"));
        String detail = page("/forms/TFrmProSearch.showBillDetail?cusCode=C00001&supCorpNo=911002&ymFrom=201312&ymTo=201312");
        assertTrue(detail.contains("BC1312050001") && detail.contains("AG1312060001") && detail.contains("AR1312070001")
                && detail.contains("销售额: <strong>500</strong>") && detail.contains("应付账款: <strong>350</strong>"), detail);
    }
}
