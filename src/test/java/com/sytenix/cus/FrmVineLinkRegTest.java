/*
 * Tests the downstream link card pages of corp 911001 as the supplier. Setup seeds three customer
 * corps, two customers of 911001 and four cards. 1100000011 is effective and tied to K1111,
 * 1100000012 is effective with no customer, 1100000013 is unclaimed with passwords c13 and s13,
 * and 1100000014 is effective for 110013 without a customer. Action posts without a card number
 * act on the card opened or ticked by the request before them, so those calls must keep their
 * order. The card helper returns null when no row comes back, which the unlink test uses.
 */
package com.sytenix.cus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sytenix.TestApp;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import site.diteng.csp.api.ApiLinkCard2;
import site.diteng.csp.api.CspServer;

/** Downstream link cards of the signed-in corp 911001 (it supplies corps 110011..110013). */
class FrmVineLinkRegTest {

    @BeforeAll
    static void start() throws Exception {
        TestApp.start();
        TestApp.sql("insert ignore into ourinfo (CorpNo_, ShortName_, Name_) values ('110011', '十一丙', '十一丙公司'),"
                + " ('110012', '十一丁', '十一丁公司'), ('110013', '十一戊', '十一戊公司')");
        // K1111 has sales area 十一区, which the move test later offers and picks, while K1112 has
        // none and is free to link.
        TestApp.sql("insert ignore into cusinfo (CorpNo_, Code_, ShortName_, SalesArea_) values"
                + " ('911001', 'K1111', '十一丙客户', '十一区'), ('911001', 'K1112', '十一丁客户', '')");
        // Card 1100000013 has Final_ 0, which keeps it out of the Final_ true list; card
        // 1100000012 has Type_ 2 and no DownCusCode_.
        TestApp.sql("insert ignore into SCMNetAccredit (CardNo_, Type_, SupCode_, CusCode_, DownCusCode_, CusPassword_,"
                + " SupPassword_, Final_, AccStartDate_, AppDate_) values"
                + " ('1100000011', 0, '911001', '110011', 'K1111', 'c11', 's11', 1, now(), now()),"
                + " ('1100000012', 2, '911001', '110012', '', 'c12', 's12', 1, now(), now()),"
                + " ('1100000013', 0, '911001', '', '', 'c13', 's13', 0, null, now()),"
                + " ('1100000014', 0, '911001', '110013', '', 'c14', 's14', 1, now(), now())");
    }

    /**
     * Unlike the enroll test's helper, a missing card gives null instead of a failed assertion.
     */
    static DataRow card(String cardNo) {
        DataSet ds = CspServer.target(ApiLinkCard2.class).Download(TestApp.HANDLE, DataRow.of("CardNo_", cardNo));
        return ds.eof() ? null : ds.current();
    }

    @Test
    void listAndExportShowTheDownstreamCards() throws Exception {
        // With CusArea_ set to * both effective cards are listed, even though only one has a
        // customer with an area.
        String page = TestApp.page("/forms/TFrmVineLinkReg", false, "submit", "search", "CusArea_", "*", "Final_", "true",
                "CusName", "十一");
        assertTrue(page.contains("=1100000011\"/>") && page.contains("十一丙客户"), page);
        assertTrue(page.contains("=1100000012\"/>") && !page.contains("1100000013"), page);
        // Takes the query string of the page's export link and turns &amp; back into &. It must
        // name ApiLinkCard2.Download, and the exported sheet must contain card 1100000011.
        String export = page.split("href=\"TFrmVineLinkReg.export")[1].split("\"")[0].replace("&amp;", "&");
        assertTrue(export.contains("service=ApiLinkCard2.Download"), export);
        assertTrue(TestApp.sheet("/forms/TFrmVineLinkReg.export" + export).findCell("1100000011") != null);
    }

    @Test
    void appendCusInfoCreatesCustomersOfTheTickedCards() throws Exception {
        // A post with only a dummy field and no tick is refused with the select-first message.
        TestApp.page("/forms/TFrmVineLinkReg.appendCusInfo", false, "x", "");
        assertTrue(TestApp.page("/forms/TFrmVineLinkReg", false).contains("请先选择您要建立客户资料的互联卡！"));
        // A tick value joins corp, area and card number with =, here 110012, 北区 and 1100000012.
        // The new customer code is written back as the card's DownCusCode_.
        TestApp.page("/forms/TFrmVineLinkReg.appendCusInfo", false, "checkBoxName", "110012=北区=1100000012");
        assertTrue(TestApp.page("/forms/TFrmVineLinkReg", false).contains("下游商家【110012，】已成功建立客户资料！"));
        String code = card("1100000012").getString("DownCusCode_");
        assertFalse(code.isEmpty());
        // listed for the user who made it
        assertTrue(TestApp.page("/forms/TFrmCusInfo?submit=search&objType=&disable=0&fnl=&searchText=%E5%8D%81%E4%B8%80%E4%B8%81", false).contains(code));
    }

    @Test
    void moveCusAreaMovesTheTickedCards() throws Exception {
        // The tick 110011==1100000011 has an empty area between the separators, and the page
        // offers existing areas such as 十一区.
        String page = TestApp.page("/forms/TFrmVineLinkReg.moveCusArea", false, "checkBoxName", "110011==1100000011");
        assertTrue(page.contains("<option value=\"十一区\">"), page);
        // These modify posts carry no tick and act on the card ticked above; * is refused as a
        // target area, and 十一区 is then written to the card's CusArea_.
        page = TestApp.page("/forms/TFrmVineLinkReg.moveCusArea", false, "opera", "modify", "NewCusArea_", "*");
        assertTrue(page.contains("请先选择一个客户所处区域！"), page);
        TestApp.page("/forms/TFrmVineLinkReg.moveCusArea", false, "opera", "modify", "NewCusArea_", "十一区");
        assertEquals("十一区", card("1100000011").getString("CusArea_"));
    }

    @Test
    void detailShowsOneCard() throws Exception {
        assertTrue(TestApp.page("/forms/TFrmVineLinkReg.detail?cardNo=", false).contains("互联卡号不允许为空！"));
        String page = TestApp.page("/forms/TFrmVineLinkReg.detail?cardNo=1100000011", false);
        // The detail shows card 1100000011's password c11, the corp short name 十一丙 and its linked
        // state.
        assertTrue(page.contains("value=\"c11\"") && page.contains("value=\"十一丙\"") && page.contains("已互联"), page);
    }

    @Test
    void shareSavesTheDownloadSwitches() throws Exception {
        TestApp.page("/forms/TFrmVineLinkReg.detail?cardNo=1100000011", false);
        // The switches are stored on the card opened by the detail request above, including the
        // false one.
        TestApp.page("/forms/TFrmVineLinkReg.share", false, "opera", "modify", "CusDownload_", "true", "SupDownload_",
                "false", "CardDownload_", "true");
        DataRow card = card("1100000011");
        assertTrue(card.getBoolean("CusDownload_") && card.getBoolean("CardDownload_") && !card.getBoolean("SupDownload_"));
    }

    @Test
    void setCusInfoTakesOneOfMyCustomers() throws Exception {
        TestApp.page("/forms/TFrmVineLinkReg.detail?cardNo=1100000014", false);
        // The customer must exist in 911001; K1112 is then stored as DownCusCode_ of card
        // 1100000014.
        TestApp.page("/forms/TFrmVineLinkReg.setCusInfo", false, "opera", "modify", "DownCusCode_", "NOCUS");
        assertTrue(TestApp.page("/forms/TFrmVineLinkReg.setCusInfo", false).contains("客户 NOCUS 不存在！"));
        TestApp.page("/forms/TFrmVineLinkReg.setCusInfo", false, "opera", "modify", "DownCusCode_", "K1112");
        assertEquals("K1112", card("1100000014").getString("DownCusCode_"));
    }

    @Test
    void setAuthorizationSavesTheSupplierUser() throws Exception {
        TestApp.page("/forms/TFrmVineLinkReg.detail?cardNo=1100000011", false);
        TestApp.page("/forms/TFrmVineLinkReg.setAuthorization", false, "opera", "modify", "SupUserCode_", "91100101",
                "SupUserToken_", "st11");
        assertTrue(TestApp.page("/forms/TFrmVineLinkReg.setAuthorization", false).contains("此卡已成功设置用户授权！"));
        assertEquals("st11", card("1100000011").getString("SupUserToken_"));
    }

    @Test
    void activeCardChecksAndActivates() throws Exception {
        // A blank customer and a wrong password are each refused on their own. With s13 and K1112
        // the card is activated and Final_ becomes true.
        String page = TestApp.page("/forms/TFrmVineLinkReg.activeCard", false, "opera", "active", "CardNo_", "1100000013",
                "SupPassword_", "s13", "DownCusCode_", "");
        assertTrue(page.contains("下游客户不允许为空"), page);
        page = TestApp.page("/forms/TFrmVineLinkReg.activeCard", false, "opera", "active", "CardNo_", "1100000013",
                "SupPassword_", "bad", "DownCusCode_", "K1112");
        assertTrue(page.contains("互联卡 1100000013 的激活密码不正确！"), page);
        page = TestApp.page("/forms/TFrmVineLinkReg.activeCard", false, "opera", "active", "CardNo_", "1100000013",
                "SupPassword_", "s13", "DownCusCode_", "K1112");
        assertTrue(page.contains("此互联卡 1100000013 已成功激活"), page);
        assertTrue(card("1100000013").getBoolean("Final_"));
    }

    @Test
    void delLinkCardDeletesTheCardOfTheDetail() throws Exception {
        // Card 1100000019 is created only for this test, so deleting it leaves the shared cards
        // untouched.
        TestApp.sql("insert ignore into SCMNetAccredit (CardNo_, SupCode_, CusCode_, Final_, AppDate_)"
                + " values ('1100000019', '911001', '110013', 0, now())");
        TestApp.page("/forms/TFrmVineLinkReg.detail?cardNo=1100000019", false);
        TestApp.page("/forms/TFrmVineLinkReg.delLinkCard", false);
        assertTrue(TestApp.page("/forms/TFrmVineLinkReg", false).contains("已成功解除互联卡 1100000019 的对接关系"));
        assertEquals(null, card("1100000019"));
    }

    @Test
    void getdeInfoCountsTheCustomersOrdersPerMonth() throws Exception {
        // For K1111, March 2025 has one order with Status_ 1 and one with Status_ 0, April has two
        // with Status_ 1, and February has none.
        TestApp.sql("insert into OrdH (CorpNo_, TB_, TBNo_, TBDate_, CusCode_, Status_) values"
                + " ('911001', 'OD', 'OD11001', '2025-03-05', 'K1111', 1), ('911001', 'OD', 'OD11002', '2025-03-09', 'K1111', 0),"
                + " ('911001', 'OD', 'OD11003', '2025-04-01', 'K1111', 1), ('911001', 'OD', 'OD11004', '2025-04-02', 'K1111', 1)");
        TestApp.page("/forms/TFrmVineLinkReg.detail?cardNo=1100000011", false);
        String page = TestApp.page("/forms/TFrmVineLinkReg.getdeInfo", false, "submit", "search", "YMFrom_", "202502",
                "YMTo_", "202504");
        // Tags are stripped and whitespace collapsed so each month reads as month, Status_ 1 count
        // and other count. For example, 202503 1 1 comes from OD11001 and OD11002, and 202502 0 0
        // comes from a month with no orders.
        String text = page.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ");
        assertTrue(text.contains("202502 0 0") && text.contains("202503 1 1") && text.contains("202504 2 0"), text);
    }

    @Test
    void setShareBrandListsMyBrandsAndSavesThroughTheCustomerPage() throws Exception {
        TestApp.sql("insert ignore into SCMSupBrand (CorpNo_, Brand_, It_) values ('911001', '十一自有', 1)");
        // The page lists 911001's own brands and loads the customer page's script. Saving goes
        // through TFrmCusInfo.saveBrandInfo, and a reload without cardNo shows the brand ticked.
        String page = TestApp.page("/forms/TFrmVineLinkReg.setShareBrand?cardNo=1100000011", false);
        assertTrue(page.contains("value=\"十一自有\"") && page.contains("js/base/TFrmCusInfo_setShareBrand.js"), page);
        assertEquals("【十一自有】 授权成功！", TestApp.page("/forms/TFrmCusInfo.saveBrandInfo", false, "brand", "十一自有",
                "accredit", "true"));
        assertTrue(TestApp.page("/forms/TFrmVineLinkReg.setShareBrand", false).contains("value=\"十一自有\" checked"));
    }

    @Test
    void shareClassesAreShownSavedAndMoved() throws Exception {
        // The two parts supply the first classes 十一类甲 and 十一类乙 that the share page lists.
        TestApp.sql("insert into PartInfo (CorpNo_, Code_, Desc_, Class1_) values ('911001', 'P1101', '甲', '十一类甲'),"
                + " ('911001', 'P1102', '乙', '十一类乙')");
        assertTrue(TestApp.page("/forms/TFrmVineLinkReg.setShareClass", false).contains("value=\"十一类乙\""));
        assertEquals("【十一类甲】 授权成功！", TestApp.page("/forms/TFrmVineLinkReg.saveClassInfo", false, "class1", "十一类甲",
                "accredit", "true"));
        TestApp.page("/forms/TFrmVineLinkReg.saveClassInfo", false, "class1", "十一类乙", "accredit", "true");
        // After both classes are authorised, moving 十一类乙 to 十一类甲 makes 乙 appear ticked ahead of 甲,
        // which the indexOf comparison checks.
        TestApp.page("/forms/TFrmVineLinkReg.moveClass?srcClass=" + enc("十一类乙") + "&tarClass=" + enc("十一类甲"), false);
        String page = TestApp.page("/forms/TFrmVineLinkReg.setShareClass", false);
        assertTrue(page.contains("移动成功！") && page.indexOf("value=\"十一类乙\" checked") < page.indexOf("value=\"十一类甲\" checked"),
                page);
        // An empty class is refused with a plain text reply.
        assertTrue(TestApp.page("/forms/TFrmVineLinkReg.saveClassInfo", false, "class1", "", "accredit", "true")
                .contains("授权大类不允许为空！"));
    }

    /**
     * Encodes class names as UTF-8 so they can go into the moveClass query string.
     */
    private static String enc(String text) {
        return java.net.URLEncoder.encode(text, java.nio.charset.StandardCharsets.UTF_8);
    }
}
