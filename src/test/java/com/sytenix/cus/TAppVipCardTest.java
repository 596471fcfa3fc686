/*
 * Drives the VIP card services and the retail customer append against customers seeded in corp
 * 911001 through TestApp.HANDLE. It also uses two further corps reached through lambda handles.
 * Refusals are checked by their exact message, and successes by the data read back. The @BeforeAll
 * hook seeds customers I8S1 and I8S2, and the append helper creates a card for I8S1 and returns
 * its code. Each test uses its own phone numbers, because the phone of an active card blocks a
 * second card.
 */
package com.sytenix.cus;

import static com.sytenix.TestApp.assertRefused;
import static com.sytenix.TestApp.service;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sytenix.TestApp;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.AppSession;
import site.diteng.common.admin.other.mall.bo.ShopPlatformDiaoyou;
import site.diteng.common.sign.CrmServices;

class TAppVipCardTest {

    @BeforeAll
    static void start() throws Exception {
        TestApp.start();
        TestApp.sql("insert ignore into cusinfo (CorpNo_, Code_, ShortName_, Name_, SalesMode_, Tel1_) values"
                + " ('911001', 'I8S1', '八号服务甲', '八号服务甲', 1, '0755-8001'), ('911001', 'I8S2', '八号服务乙', '八号服务乙', 1, '')");
    }

    /**
     * Creates a card for customer I8S1 with Status_ 1 and returns the card code that the service
     * puts in the head.
     */
    private static String append(String name, String phone) {
        return CrmServices.TAppVipCard.Append.callLocal(TestApp.HANDLE, DataRow.of("CusCode_", "I8S1", "Name_", name,
                "Phone_", phone, "Status_", 1)).dataOut().head().getString("Code_");
    }

    @Test
    void cardRulesOfTheService() throws Exception {
        ServiceSign append = CrmServices.TAppVipCard.Append;
        assertRefused("会员电话号码不允许为空", append, DataRow.of("Name_", "甲", "Phone_", ""));
        assertRefused("会员姓名不允许为空", append, DataRow.of("Name_", "", "Phone_", "13808081001"));
        String code = append("八号服务会员", "13808081001");
        // The same phone is refused while the first card is still active, even under another name.
        assertRefused("会员电话号码【13808081001】已存在，不允许重复建立资料", append,
                DataRow.of("Name_", "乙", "Phone_", "13808081001"));
        // a stopped card frees its phone
        TestApp.sql("update vipcard set Status_=2 where CorpNo_='911001' and Code_='" + code + "'");
        // This append has no CusCode_, and it succeeds once the earlier card holding the phone has
        // Status_ 2.
        assertTrue(append.callLocal(TestApp.HANDLE, DataRow.of("Name_", "乙", "Phone_", "13808081001")).isOk());

        assertRefused("调用错误，会员卡号号不允许为空！", CrmServices.TAppVipCard.Download, DataRow.of("Code_", ""));
        assertRefused("会员卡 I8NONE 不存在或已被删除！", CrmServices.TAppVipCard.Download, DataRow.of("Code_", "I8NONE"));
        assertRefused("I8NONE 旧会员卡号有误，请检查！", CrmServices.TAppVipCard.Append3,
                DataRow.of("OldCode_", "I8NONE", "Name_", "丙", "Phone_", "13808081002"));
        assertRefused("会员卡号对应的客户代码不允许为空", CrmServices.TAppVipCard.setDefaultVipCard,
                DataRow.of("CardNo_", "I8NONE"));
        assertEquals("会员卡号不允许为空", service("ApiVipCard.download", "{\"head\":{}}").message());
    }

    @Test
    void serviceOnlyCalls() throws Exception {
        // A fresh phone number keeps this card clear of the cards made by other tests.
        String code = append("八号服务会员丁", "13808081003");
        // a customer without a card gets one under its own code
        DataSet out = service("TAppVipCard.searchRepairVipCard", "{\"head\":{\"CusCode_\":\"I8S2\"}}");
        assertEquals("I8S2", out.head().getString("VipCard_"));
        TestApp.sql("update vipcard set Status_=2 where CorpNo_='911001' and Code_='I8S2'");
        out = service("TAppVipCard.searchRepairVipCard", "{\"head\":{\"CusCode_\":\"I8S2\"}}");
        // With I8S2's own card stopped, the call must return some other card code.
        assertTrue(out.isOk() && !"I8S2".equals(out.head().getString("VipCard_")), out.message());
        out = service("TAppVipCard.searchRepairVipCard", "{\"head\":{\"CusCode_\":\"I8S1\"}}");
        assertTrue(out.isOk() && !out.head().getString("VipCard_").isEmpty());

        out = service("TAppVipCard.DownloadSingle", "{\"head\":{\"CardNo_\":\"" + code + "\"}}");
        assertEquals("13808081003", out.head().getString("Phone_"));
        assertEquals("卡号不允许为空，请确认！", service("TAppVipCard.DownloadSingle", "{\"head\":{}}").message());

        // The balance row is for the current year-month. Its EndAmount_ of -120 is expected back
        // as an ARAmount_ of 120, with the sign flipped.
        TestApp.sql("insert into vipamount (CorpNo_, CardNo_, YM_, EndAmount_) values ('911001', '" + code + "', "
                + new Datetime().getYearMonth() + ", -120)");
        out = service("TAppVipCard.getARAmount", "{\"head\":{\"CardNo_\":\"" + code + "\"}}");
        assertEquals(120, out.head().getDouble("ARAmount_"));

        out = service("ApiVipCard.download", "{\"head\":{\"Code_\":\"" + code + "\"}}");
        assertEquals("八号服务会员丁", out.getString("Name_"));
        // Linking the card to corp 918005 with Discount_ 0.8 lets getDiscount find it from the
        // customer corp number alone.
        TestApp.sql("update vipcard set VineCorp_='918005', Discount_=0.8 where CorpNo_='911001' and Code_='" + code + "'");
        out = service("ApiVipCard.getDiscount", "{\"head\":{\"CusCorpNo_\":\"918005\"}}");
        assertEquals(code, out.getString("Code_"));
        assertEquals(0.8, out.getDouble("Discount_"));
    }

    @Test
    void defaultRetailCardOfANewCorp() {
        // A handle for corp 918001, for which this test seeds nothing, so the service must create
        // the default card and customer itself.
        IHandle corp = () -> new AppSession("918001", "91800101", "八号测试");
        DataRow head = new ServiceSign("TAppVipCard.getDefaultVipCard").callLocal(corp).dataOut().head();
        DataRow card = CrmServices.TAppVipCard.Download.callLocal(corp, DataRow.of("Code_", head.getString("CardNo_")))
                .dataOut().head();
        assertEquals("默认零售会员", card.getString("Name_"));
        assertEquals("默认零售客户", card.getString("CusName_"));
        assertEquals(head.getString("CusCode_"), card.getString("CusCode_"));
        // the second call finds the options saved by the first
        DataRow again = new ServiceSign("TAppVipCard.getDefaultVipCard").callLocal(corp).dataOut().head();
        assertEquals(head.getString("CardNo_"), again.getString("CardNo_"));
    }

    @Test
    void fishingShopListsAppPoints() throws Exception {
        IHandle corp = () -> new AppSession("918004", "91800401", "八号测试");
        // The shop link row ties corp 918004 to the DIAOYOU platform. The app user I8U1 has the
        // same mobile as the first card added below.
        TestApp.sql("insert into s_link_shop_info (corp_no_, shop_code_, platform_, status_) values ('918004', 'I8DY1', 'DIAOYOU', 1)");
        TestApp.sql("insert into cusinfo (CorpNo_, Code_, ShortName_, SalesMode_) values ('918004', 'I8D1', '八号钓具店', 1)");
        TestApp.sql("insert into t_diaoyou_user (user_code_, name_, mobile_) values ('I8U1', '八号钓友', '13808081004')");
        // Only the two rows with shop_no_ 918004 count: 300 in category 0 less 120 in category 1
        // gives the expected EffectValues_ of 180. The 999 row belongs to another shop.
        TestApp.sql("insert into t_diaoyou_integral (shop_no_, user_code_, category_, integral_) values"
                + " ('918004', 'I8U1', 0, 300), ('918004', 'I8U1', 1, 120), ('918005', 'I8U1', 0, 999)");
        new ShopPlatformDiaoyou().clear();
        CrmServices.TAppVipCard.Append.callLocal(corp, DataRow.of("CusCode_", "I8D1", "Name_", "八号钓友", "Phone_", "13808081004"));
        CrmServices.TAppVipCard.Append.callLocal(corp, DataRow.of("CusCode_", "I8D1", "Name_", "无积分", "Phone_", "13808081005"));
        // Both cards are listed, and the first record carries the app user's code and points; the
        // card for 13808081005 has no matching app user.
        DataSet list = CrmServices.TAppVipCard.Search.callLocal(corp, new DataRow()).dataOut();
        assertEquals(2, list.size());
        assertEquals("I8U1", list.getString("user_code_"));
        assertEquals(180, list.getDouble("EffectValues_"));
    }

    @Test
    void retailCustomerComesWithItsCard() throws Exception {
        ServiceSign append = CrmServices.TAppCusInfo1.Append;
        // The mobile is required, and verifyCard below finds the new customer's card by that same
        // number.
        assertRefused("客户手机号码不允许为空！", append, DataRow.of("ShortName_", "八号零售丙", "Mobile_", ""));
        DataSet out = append.callLocal(TestApp.HANDLE, DataRow.of("ShortName_", "八号零售丙", "Mobile_", "13808081006"))
                .dataOut();
        DataRow card = CrmServices.TAppVipCard.verifyCard.callLocal(TestApp.HANDLE, DataRow.of("Phone_", "13808081006"))
                .dataOut().current();
        // The card is tied to the new customer and takes its short name as the member name.
        assertEquals(out.head().getString("Code_"), card.getString("CusCode_"));
        assertEquals("八号零售丙", card.getString("Name_"));
        // a card refused for its phone takes the new customer back with it
        assertRefused("会员电话号码【13808081006】已存在，不允许重复建立资料", append,
                DataRow.of("ShortName_", "八号零售丁", "Mobile_", "13808081006"));
        out = CrmServices.TAppCusInfo1.Download.callLocal(TestApp.HANDLE, DataRow.of("SearchText_", "八号零售丁")).dataOut();
        assertEquals(0, out.size());
    }
}
