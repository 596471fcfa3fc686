/*
 * Tests the upstream link card pages from corp 911001's side. Setup seeds two upstream corps and
 * three cards: 1100000001 and 1100000003 already effective, and 1100000002 unclaimed with password
 * pw2. It also seeds a supplier S1101 pointing at 110001 and one brand of 110001. Most write
 * actions work on the card opened by a preceding detail request. Results are read back through
 * card, which downloads one card over ApiLinkCard2. The tests share the seeded cards, so some
 * tests change rows that others read.
 */
package com.sytenix.cus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sytenix.TestApp;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import site.diteng.csp.api.ApiLinkCard2;
import site.diteng.csp.api.CspServer;

/** Upstream link cards of the signed-in corp 911001 (it is the customer of corps 110001/110002). */
class FrmVineLinkEnrollTest {

    @BeforeAll
    static void start() throws Exception {
        TestApp.start();
        TestApp.sql("insert ignore into ourinfo (CorpNo_, ShortName_, Name_) values ('110001', '十一甲', '十一甲公司'),"
                + " ('110002', '十一乙', '十一乙公司')");
        // Card 1100000002 has an empty CusCode_ and Final_ 0, so it is the one left for the append
        // test to activate.
        TestApp.sql("insert ignore into SCMNetAccredit (CardNo_, Type_, SupCode_, CusCode_, CusPassword_, Final_,"
                + " AccStartDate_, AppDate_) values ('1100000001', 1, '110001', '911001', 'pw1', 1, now(), now()),"
                + " ('1100000002', 0, '110001', '', 'pw2', 0, null, now()),"
                + " ('1100000003', 0, '110002', '911001', 'pw3', 1, now(), now())");
        TestApp.sql("insert ignore into supinfo (CorpNo_, Code_, ShortName_, VineCorp_) values ('911001', 'S1101', '十一甲', '110001')");
        TestApp.sql("insert ignore into SCMSupBrand (CorpNo_, Brand_, It_) values ('110001', '十一牌', 1)");
    }

    /**
     * Fails the calling test unless exactly one row comes back, instead of returning null for a
     * missing card.
     */
    static DataRow card(String cardNo) {
        DataSet ds = CspServer.target(ApiLinkCard2.class).Download(TestApp.HANDLE, DataRow.of("CardNo_", cardNo));
        assertEquals(1, ds.size(), cardNo);
        return ds.current();
    }

    @Test
    void listShowsTheUpstreamCardsOnDesktopAndPhone() throws Exception {
        // The desktop search takes Final_ as true, while the layout requested with true takes the
        // status words, where 失效状态 leaves out the effective 1100000001.
        String page = TestApp.page("/forms/TFrmVineLinkEnroll", false, "submit", "search", "Final_", "true");
        assertTrue(page.contains("1100000001") && page.contains("1100000003") && page.contains("十一甲"), page);
        page = TestApp.page("/forms/TFrmVineLinkEnroll", true, "submit", "search", "Final_", "失效状态");
        assertTrue(!page.contains("1100000001"), page);
        page = TestApp.page("/forms/TFrmVineLinkEnroll", true, "submit", "search", "Final_", "生效状态");
        assertTrue(page.contains("1100000001") && page.contains("帐套简称: 十一甲"), page);
    }

    @Test
    void appendActivatesACardWithItsPassword() throws Exception {
        // A wrong password is refused. With pw2 the card gets Final_ set and is bound to the
        // signed-in corp 911001.
        String page = TestApp.page("/forms/TFrmVineLinkEnroll.append", false, "opera", "modify", "CardNo_", "1100000002",
                "CusPassword_", "bad");
        assertTrue(page.contains("互联卡 1100000002 的连接密码不正确！"), page);
        page = TestApp.page("/forms/TFrmVineLinkEnroll.append", false, "opera", "modify", "CardNo_", "1100000002",
                "CusPassword_", "pw2");
        assertTrue(page.contains("此卡已成功与上游建立联系"), page);
        assertTrue(card("1100000002").getBoolean("Final_"));
        assertEquals("911001", card("1100000002").getString("CusCode_"));
    }

    @Test
    void detailShowsOneCard() throws Exception {
        assertTrue(TestApp.page("/forms/TFrmVineLinkEnroll.detail?cardNo=", false).contains("互联卡号不允许为空！"));
        String page = TestApp.page("/forms/TFrmVineLinkEnroll.detail?cardNo=1100000001", false);
        // The supplier 110001 shows as a field value and a choice with value 1 is checked; card 1
        // has both Type_ and Final_ equal to 1.
        assertTrue(page.contains("value=\"110001\"") && page.contains("value=\"1\" checked"), page);
    }

    @Test
    void shareSavesTheUploadSwitches() throws Exception {
        // The share post names no card and acts on the card opened by this detail request, and the
        // success message appears on the next share load.
        TestApp.page("/forms/TFrmVineLinkEnroll.detail?cardNo=1100000001", false);
        TestApp.page("/forms/TFrmVineLinkEnroll.share", false, "opera", "modify", "CusUpload_", "true", "SupUpload_",
                "false", "CardUpload_", "true", "PartUpload_", "false");
        DataRow card = card("1100000001");
        assertTrue(card.getBoolean("CusUpload_") && card.getBoolean("CardUpload_") && !card.getBoolean("SupUpload_"));
        assertTrue(TestApp.page("/forms/TFrmVineLinkEnroll.share", false).contains("资料分享设置成功！"));
    }

    @Test
    void setLinkTakesOneOfMySuppliers() throws Exception {
        TestApp.page("/forms/TFrmVineLinkEnroll.detail?cardNo=1100000001", false);
        // The supplier code must exist in 911001's supinfo. S1101 does, and the card then carries
        // its short name as UpSupName_.
        TestApp.page("/forms/TFrmVineLinkEnroll.setLink", false, "opera", "modify", "UpSupCode_", "NOSUP");
        assertTrue(TestApp.page("/forms/TFrmVineLinkEnroll.setLink", false).contains("供应商 NOSUP 不存在！"));
        TestApp.page("/forms/TFrmVineLinkEnroll.setLink", false, "opera", "modify", "UpSupCode_", "S1101");
        assertTrue(TestApp.page("/forms/TFrmVineLinkEnroll.setLink", false).contains("此卡已成功设置互联供应商！"));
        assertEquals("十一甲", card("1100000001").getString("UpSupName_"));
    }

    @Test
    void setAuthorizationTakesAUserOfMine() throws Exception {
        TestApp.page("/forms/TFrmVineLinkEnroll.detail?cardNo=1100000003", false);
        // CusUserCode_ must name an existing user; 91100101 is accepted, and token tk11 is stored
        // on card 1100000003.
        TestApp.page("/forms/TFrmVineLinkEnroll.setAuthorization", false, "opera", "modify", "CusUserCode_", "nobody");
        assertTrue(TestApp.page("/forms/TFrmVineLinkEnroll.setAuthorization", false).contains("用户 nobody 不存在！"));
        TestApp.page("/forms/TFrmVineLinkEnroll.setAuthorization", false, "opera", "modify", "CusUserCode_", "91100101",
                "CusUserToken_", "tk11");
        assertEquals("tk11", card("1100000003").getString("CusUserToken_"));
    }

    @Test
    void appendSupInfoCreatesTheSupplierOnce() throws Exception {
        // The first call creates a supplier for corp 110002 and names card 1100000003 after it.
        // The repeat call is refused as existing, which shows on the next detail load.
        TestApp.page("/forms/TFrmVineLinkEnroll.appendSupInfo?checkSupCode=110002", false);
        String page = TestApp.page("/forms/TFrmVineLinkEnroll.detail?cardNo=1100000003", false);
        assertTrue(page.contains("上游供应商 110002 已成功建立供应商资料！"), page);
        assertEquals("十一乙", card("1100000003").getString("UpSupName_"));
        TestApp.page("/forms/TFrmVineLinkEnroll.appendSupInfo?checkSupCode=110002", false);
        assertTrue(TestApp.page("/forms/TFrmVineLinkEnroll.detail", false).contains("上游帐套 110002 已建立供应商资料"));
    }

    @Test
    void brandShareListsAndSavesTheSuppliersBrands() throws Exception {
        // Lists the brands of the card's supplier corp 110001. saveBrandInfo replies with plain
        // text and refuses an empty brand, and a reload without cardNo shows the saved brand
        // ticked.
        String page = TestApp.page("/forms/TFrmVineLinkEnroll.setBrandShare?cardNo=1100000001", false);
        assertTrue(page.contains("value=\"十一牌\" id=\"brand1\""), page);
        assertEquals("【十一牌】 授权成功！", TestApp.page("/forms/TFrmVineLinkEnroll.saveBrandInfo", false, "brand", "十一牌",
                "accredit", "true"));
        assertEquals("品牌不允许为空！", TestApp.page("/forms/TFrmVineLinkEnroll.saveBrandInfo", false, "brand", "",
                "accredit", "true"));
        page = TestApp.page("/forms/TFrmVineLinkEnroll.setBrandShare", false);
        assertTrue(page.contains("value=\"十一牌\" checked"), page);
    }
}
