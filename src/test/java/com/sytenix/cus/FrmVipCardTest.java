/*
 * Drives the VIP card pages and services of a started test application, mostly by posting form
 * fields to page URLs through TestApp.page and then reading the stored card back through the
 * verifyCard service by phone. Page calls depend on session state: a GET to an append or modify
 * URL carrying cusCode or code selects a customer or card, and the next call without those
 * parameters acts on that selection, so the order of calls inside each test matters. register
 * wraps the two-step append for customer I8C1 and card reads the live card of a phone. Each test
 * uses a phone of its own, since a phone already on a live card is refused.
 */
package com.sytenix.cus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sytenix.TestApp;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.mis.client.ServiceSign;
import site.diteng.common.sign.CrmServices;

class FrmVipCardTest {

    @BeforeAll
    static void start() throws Exception {
        TestApp.start();
        // Seeds two retail customers: I8C1 with discount 0.9 and I8C2 with discount 1; "insert
        // ignore" skips rows that already exist, so the seed can run again.
        TestApp.sql("insert ignore into cusinfo (CorpNo_, Code_, ShortName_, Name_, SalesMode_, Discount_) values"
                + " ('911001', 'I8C1', '八号零售甲', '八号零售甲', 1, 0.9), ('911001', 'I8C2', '八号零售乙', '八号零售乙', 1, 1)");
    }

    /** The live card of the phone. */
    static DataRow card(String phone) {
        // Only Phone_ is sent, and the first row of the service output is returned; the tests read
        // Code_, Values_, rates and coordinates from it.
        return CrmServices.TAppVipCard.verifyCard.callLocal(TestApp.HANDLE, DataRow.of("Phone_", phone)).dataOut()
                .current();
    }

    /** Registers a points card (rate 2, 100 points a yuan) of customer I8C1 through the page; answers its code. */
    static String register(String name, String phone, String... more) throws Exception {
        // The GET picks the customer that the following POST registers the card under.
        TestApp.page("/forms/TFrmVipCard.append?cusCode=I8C1", false);
        // disAcountType 0 with IntegralRate_ 2 and Exchange_ 100 makes a points card rather than a
        // discount card.
        String[] form = { "opera", "modify", "Name_", name, "Phone_", phone, "Sex_", "0", "disAcountType", "0",
                "IntegralRate_", "2", "Exchange_", "100" };
        // The extra name/value pairs go after the base fields, e.g. Area5_ with an address.
        String[] all = new String[form.length + more.length];
        System.arraycopy(form, 0, all, 0, form.length);
        System.arraycopy(more, 0, all, form.length, more.length);
        TestApp.page("/forms/TFrmVipCard.append", false, all);
        // The page response is not parsed; the new code is read back through the phone instead.
        return card(phone).getString("Code_");
    }

    @Test
    void registerListAndExport() throws Exception {
        TestApp.page("/forms/TFrmVipCard.append?cusCode=I8C1", false);
        // A six-digit phone fails the page's mobile check before any service call.
        String page = TestApp.page("/forms/TFrmVipCard.append", false, "opera", "modify", "Name_", "短号", "Phone_",
                "123456");
        assertTrue(page.contains("请输入正确的手机号码！"), page);

        // The address given as Area5_ is what yields the Longitude_ value checked below.
        String code = register("八号会员甲", "13808080001", "Area5_", "广东省深圳市南山区科技园");
        DataRow row = card("13808080001");
        assertEquals("I8C1", row.getString("CusCode_"));
        assertEquals(2, row.getInt("IntegralRate_"));
        assertEquals("113.953", row.getString("Longitude_"));
        // The success notice of the preceding append shows up on the next modify page.
        assertTrue(TestApp.page("/forms/TFrmVipCard.modify", false).contains("增加会员卡资料成功！"));

        // the same phone on a live card is refused by the service
        page = TestApp.page("/forms/TFrmVipCard.append", false, "opera", "modify", "Name_", "重号", "Phone_",
                "13808080001");
        assertTrue(page.contains("会员电话号码【13808080001】已存在"), page);

        // without the page script's discount type the card is a discount card with rates 0
        TestApp.page("/forms/TFrmVipCard.append?cusCode=I8C2", false);
        // This POST has no disAcountType, so the card falls back to discount type 1 with the
        // posted 0.85 discount.
        TestApp.page("/forms/TFrmVipCard.append", false, "opera", "modify", "Name_", "八号会员乙", "Phone_",
                "13808080002", "Discount_", "0.85", "Area5_", "没有的地方");
        row = card("13808080002");
        assertEquals(1, row.getInt("DisAcountType_"));
        assertEquals(0.85, row.getDouble("Discount_"));
        // An address that cannot be resolved leaves Longitude_ empty rather than failing the save.
        assertEquals("", row.getString("Longitude_"));

        // The list of I8C1 must hold the new card's modify link and must not hold the I8C2 card.
        page = TestApp.page("/forms/TFrmVipCard?cusCode=I8C1&SearchText_=&submit=search", false);
        assertTrue(page.contains("TFrmVipCard.modify?code=" + code) && !page.contains("八号会员乙"), page);
        // The export href is cut out of the list HTML with a regex and "&amp;" is unescaped, so
        // the same search parameters reach the export URL.
        String export = page.replaceAll("(?s).*href=\"(TFrmVipCard\\.export[^\"]*)\".*", "$1").replace("&amp;", "&");
        String xls = TestApp.page("/forms/" + export, false);
        // A non-empty response that is not an HTML page means the export produced a file rather
        // than an error page.
        assertTrue(!xls.isEmpty() && !xls.contains("<html"), xls);
    }

    @Test
    void editCardAndMemberSummary() throws Exception {
        String code = register("八号会员丙", "13808080003");
        // Selects the card in the session; both POSTs below edit it.
        TestApp.page("/forms/TFrmVipCard.modify?code=" + code, false);
        // A five-digit phone is refused on edit just as on append.
        String page = TestApp.page("/forms/TFrmVipCard.modify", false, "opera", "modify", "Name_", "丙", "Phone_",
                "13808");
        assertTrue(page.contains("请输入正确的手机号码！"), page);
        TestApp.page("/forms/TFrmVipCard.modify", false, "opera", "modify", "Name_", "八号会员丙改", "Phone_",
                "13808080003", "Sex_", "1", "Status_", "1", "Remark_", "改过");
        DataRow row = card("13808080003");
        assertEquals("八号会员丙改", row.getString("Name_"));
        assertEquals(1, row.getInt("Sex_"));

        // The current year-month is inserted unquoted, so YM_ is compared as a number.
        String ym = new Datetime().getYearMonth();
        TestApp.sql("insert into vipamount (CorpNo_, CardNo_, YM_, InitAmount_, AddAmount_, EndAmount_) values ('911001', '"
                + code + "', " + ym + ", 10, 78.5, 88.5)");
        page = TestApp.page("/forms/VipInfo?code=" + code, false);
        // The summary shows AddAmount_ 78.5 as this period's receivable and EndAmount_ 88.5, which
        // is InitAmount_ 10 plus 78.5.
        assertTrue(page.contains("会员名称：八号会员丙改") && page.contains("本期应收：78.5") && page.contains("期末余额：88.5"),
                page);
        // VipInfo without a code answers with an error text instead of a summary.
        assertTrue(TestApp.page("/forms/VipInfo", false).contains("会员代码不允许为空！"));
    }

    @Test
    void pointsAdjustmentHistoryAndYearEndClear() throws Exception {
        String code = register("八号会员丁", "13808080004");
        // The second card is given no points, so its detail page reports that it has no
        // transactions.
        String other = register("八号会员戊", "13808080005");
        TestApp.page("/forms/TFrmVipCard.modify?code=" + code, false);
        // A zero adjustment is refused; the card selected on the line above is the one adjusted.
        String page = TestApp.page("/forms/TFrmVipCard.vipIntegralAdjustment", false, "opera", "x", "Values_", "0");
        assertTrue(page.contains("调整积分不能为零！"), page);
        TestApp.page("/forms/TFrmVipCard.vipIntegralAdjustment", false, "opera", "x", "Values_", "150", "Remark_",
                "八号奖励");
        assertEquals(150, card("13808080004").getInt("Values_"));

        page = TestApp.page("/forms/TFrmVipCard.showIntegralDetail?code=" + code, false);
        // The detail table shows the adjustment with its remark and the value 150 in its own cell.
        assertTrue(page.contains("八号奖励") && page.contains("<td>150</td>"), page);
        page = TestApp.page("/forms/TFrmVipCard.showIntegralDetail?code=" + other, false);
        assertTrue(page.contains("此 " + other + " 会员卡不存在交易明细！"), page);

        // year-end clear: the points left (150 - 20 used) are written off
        TestApp.sql("update vipcard set UseValues_=20 where CorpNo_='911001' and Code_='" + code + "'");
        // clearIntegral runs for the whole company; its notice appears on the next list page, and
        // this card's detail gains a row of -130 while Values_ drops to 0.
        TestApp.page("/forms/TFrmVipCard.clearIntegral", false);
        assertTrue(TestApp.page("/forms/TFrmVipCard", false).contains("所有可用会员卡积分已经全部清零！"));
        assertEquals(0, card("13808080004").getInt("Values_"));
        page = TestApp.page("/forms/TFrmVipCard.showIntegralDetail?code=" + code, false);
        assertTrue(page.contains("<td>-130</td>") && page.contains("会员卡年度积分清零"), page);
    }

    @Test
    void topUpAsPointsOrAsReceiptAndDecrease() throws Exception {
        String code = register("八号会员己", "13808080006");
        TestApp.page("/forms/TFrmVipCard.modify?code=" + code, false);
        // Zero amount and zero points are refused with the amount message.
        String page = TestApp.page("/forms/TFrmVipCard.deposit", false, "opera", "deposit", "Amount_", "0", "Values_",
                "0");
        assertTrue(page.contains("充值金额必须大于零！"), page);
        // Values_ is posted as 400, matching 200 yuan at the card's rate of 2.
        TestApp.page("/forms/TFrmVipCard.deposit", false, "opera", "deposit", "Amount_", "200", "Values_", "400");
        assertEquals(400, card("13808080006").getInt("Values_"));

        // With AmountToARRB_ true the deposit becomes AR and RB bills, whose links appear on the
        // modify page, and the points stay at 400.
        TestApp.page("/forms/TFrmVipCard.deposit", false, "opera", "deposit", "Amount_", "300", "FreeAmount_", "50",
                "Values_", "600", "AmountToARRB_", "true");
        page = TestApp.page("/forms/TFrmVipCard.modify", false);
        assertTrue(page.contains("TFrmPaidAR.modify?tbNo=AR") && page.contains("TFrmPaidRB.modify?tbNo=RB"), page);
        assertEquals(400, card("13808080006").getInt("Values_"));
        page = TestApp.page("/forms/VipInfo?code=" + code, false);
        // The summary counts the 300 as posted and the 50 free amount as a -50 adjustment; the end
        // balance -350 is the negative of 300 plus 50.
        assertTrue(page.contains("本期入账：300.0") && page.contains("本期调整：-50.0") && page.contains("期末余额：-350.0"),
                page);
    }

    @Test
    void replaceMovesPointsAndStopsOldCard() throws Exception {
        String code = register("八号会员庚", "13808080007");
        // Gives the card 70 points directly through the service so the replacement has points to
        // move.
        CrmServices.TAppVipCard.Append1.callLocal(TestApp.HANDLE, DataRow.of("Code_", code, "TB_", "VC", "Value_", 70));
        TestApp.page("/forms/TFrmVipCard.modify?code=" + code, false);
        // The replace form posts the full card data again with new level, rates and exchange.
        TestApp.page("/forms/TFrmVipCard.replace", false, "opera", "replace", "Name_", "八号会员庚", "Phone_",
                "13808080007", "Level_", "2", "Status_", "1", "disAcountType", "0", "IntegralRate_", "1", "Exchange_",
                "50");
        // After the replacement the phone resolves to the new card.
        DataRow row = card("13808080007");
        String page = TestApp.page("/forms/TFrmVipCard.modify", false);
        assertTrue(page.contains("原会员卡【" + code + "】已成功更换为【" + row.getString("Code_") + "】"), page);
        assertEquals(code, row.getString("OldCode_"));
        assertEquals(70, row.getInt("Values_"));
        // The old card is read by code through Download, since verifyCard by phone now returns the
        // new one.
        DataRow old = CrmServices.TAppVipCard.Download.callLocal(TestApp.HANDLE, DataRow.of("Code_", code)).dataOut()
                .head();
        // Status_ 2 together with Values_ 0 shows the old card stopped and emptied.
        assertEquals(2, old.getInt("Status_"));
        assertEquals(0, old.getInt("Values_"));
    }

    @Test
    void defaultRetailCard() throws Exception {
        TestApp.page("/forms/TFrmVipCard.append?cusCode=I8C2", false);
        TestApp.page("/forms/TFrmVipCard.append", false, "opera", "modify", "Name_", "八号会员辛", "Phone_",
                "13808080008", "disAcountType", "0");
        // setDefault acts on the card just appended in the session.
        TestApp.page("/forms/TFrmVipCard.setDefault", false);
        assertTrue(TestApp.page("/forms/TFrmVipCard.modify", false).contains("成功设置为默认零售会员！"));
        // The default card record holds the card number as CardNo_ and its customer as CusCode_.
        DataRow head = new ServiceSign("TAppVipCard.getDefaultVipCard").callLocal(TestApp.HANDLE).dataOut().head();
        assertEquals(card("13808080008").getString("Code_"), head.getString("CardNo_"));
        assertEquals("I8C2", head.getString("CusCode_"));
        // appendDef links to the customer of the default card.
        String page = TestApp.page("/forms/TFrmVipCard.appendDef", false);
        assertTrue(page.contains("TFrmCusInfo1.modify?code=I8C2"), page);
    }

    @Test
    void brandSharingOfLinkCard() throws Exception {
        String code = register("八号会员壬", "13808080009");
        // The accreditation row makes I8LK1 a final link card of this company, and the two brands
        // are what the share page lists.
        TestApp.sql("insert into SCMNetAccredit (CardNo_, SupCode_, CusCode_, Final_) values ('I8LK1', '911001', '918002', 1)");
        TestApp.sql("insert into SCMSupBrand (CorpNo_, Brand_, It_) values ('911001', '八号甲牌', 81), ('911001', '八号乙牌', 82)");
        TestApp.sql("update vipcard set LinkCard_='I8LK1' where CorpNo_='911001' and Code_='" + code + "'");
        assertTrue(TestApp.page("/forms/TFrmVipCard.modify?code=" + code, false)
                .contains("TFrmVipCard.setShareBrand?cardNo=I8LK1"));

        // Each brand is rendered as an input with its name as value.
        String page = TestApp.page("/forms/TFrmVipCard.setShareBrand?cardNo=I8LK1", false);
        assertTrue(page.contains("value=\"八号甲牌\" id=") && page.contains("value=\"八号乙牌\" id="), page);
        // saveBrandInfo answers with plain text rather than a page.
        assertEquals("【八号甲牌】 授权成功！",
                TestApp.page("/forms/TFrmVipCard.saveBrandInfo", false, "brand", "八号甲牌", "accredit", "true"));
        // Without cardNo the page reuses the link card kept in the session and shows the saved
        // brand checked.
        assertTrue(TestApp.page("/forms/TFrmVipCard.setShareBrand", false).contains("value=\"八号甲牌\" checked"));
        assertEquals("品牌不允许为空！", TestApp.page("/forms/TFrmVipCard.saveBrandInfo", false, "accredit", "true"));
        assertTrue(TestApp.page("/forms/TFrmVipCard.setShareBrand?cardNo=", false).contains("互联卡号不允许为空！"));
    }

    @Test
    void exchangeRateAnomalies() throws Exception {
        String code = register("八号会员癸", "13808080010");
        // Setting Exchange_ to 5 makes the card anomalous; 0.4 in the list equals its rate 2
        // divided by 5.
        TestApp.sql("update vipcard set Exchange_=5 where CorpNo_='911001' and Code_='" + code + "'");
        String page = TestApp.page("/forms/TFrmVipCard.checkExchangeError", false, "SearchText_", "八号会员", "Status_",
                "");
        assertTrue(page.contains("VipInfo?code=" + code) && page.contains("<td>0.4</td>"), page);
        // The card registered with Exchange_ 100 matches the search text but is not listed.
        assertFalse(page.contains("八号会员甲"), page);
    }

    @Test
    void registerOntoTheOpenRetailBill() throws Exception {
        // The salesman link, parts, open BE bill and s_shopping row together make BEI8B001 the
        // current bill of user 91100101, which enables the save-and-update option on the append
        // page.
        TestApp.sql("insert ignore into CusSales (CorpNo_, CusCode_, SalesCode_) values ('911001', 'I8C1', '91100101')");
        TestApp.sql("insert into PartInfo (CorpNo_, Code_, OutUP2_) values ('911001', 'I8P1', 50), ('911001', 'I8P2', 20)");
        TestApp.sql("insert into TranB2H (CorpNo_, TB_, TBNo_, TBDate_, Remark_) values ('911001', 'BE', 'BEI8B001', curdate(), '门店')");
        TestApp.sql("insert into TranB2B (CorpNo_, TBNo_, It_, PartCode_, Num_, OriUP_, OriAmount_, AllowDiscount_) values"
                + " ('911001', 'BEI8B001', 1, 'I8P1', 3, 60, 180, 1), ('911001', 'BEI8B001', 2, 'I8P2', 1, 20, 20, 0)");
        TestApp.sql("insert into s_shopping (CorpNo_, UserCode_, TB_, TBNo_) values ('911001', '91100101', 'BE', 'BEI8B001')");
        String location;
        try {
            assertTrue(TestApp.page("/forms/TFrmVipCard.append?cusCode=I8C1", false).contains("保存并更新到当前单据"));
            // wRemark is URL-encoded because it holds a slash and non-ASCII text; it is appended
            // to the bill's remark.
            String query = "opera=append&Name_=I8B&Phone_=13808080011&Discount_=0.8&wRemark="
                    + URLEncoder.encode("/会员", StandardCharsets.UTF_8);
            // location returns the redirect target instead of following it.
            location = TestApp.location("/forms/TFrmVipCard.append?" + query, false);
        } finally {
            // Removing the s_shopping row in finally keeps the bill from staying current for other
            // tests, even when the page call fails.
            TestApp.sql("delete from s_shopping where CorpNo_='911001' and UserCode_='91100101' and TB_='BE'");
        }
        assertTrue(location.endsWith("TFrmTranBE.modify?tbNo=BEI8B001"), location);
        DataSet bill = new ServiceSign("TAppTranBE.download").callLocal(TestApp.HANDLE, DataRow.of("TBNo_", "BEI8B001"))
                .dataOut();
        assertEquals(card("13808080011").getString("Code_"), bill.head().getString("CardNo_"));
        assertEquals("I8C1", bill.head().getString("CusCode_"));
        assertEquals("门店/会员", bill.head().getString("Remark_"));
        // customer 0.9 × card 0.8 on the part's price 50 of the customer's level; the other line is left alone
        assertEquals(36, bill.records().get(0).getDouble("OriUP_"), 1e-9);
        // 108 is the 3 pieces times the new price of 36.
        assertEquals(108, bill.records().get(0).getDouble("OriAmount_"), 1e-9);
        assertEquals(20, bill.records().get(1).getDouble("OriUP_"));
    }
}
