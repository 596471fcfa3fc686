/*
 * Checks two things: choosing a member card for a retail customer, and the member API that
 * registers a card by mobile and then updates it. Customers for two accounts are seeded first. The
 * API test adds the default-customer option for account 918003 partway through, so its first
 * refused call depends on that option being absent until then.
 */
package com.sytenix.retail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sytenix.TestApp;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.AppSession;
import site.diteng.common.sign.CrmServices;

class RetailVipCardTest {

    @BeforeAll
    static void start() throws Exception {
        TestApp.start();
        // insert ignore keeps any rows already present with these keys instead of failing.
        TestApp.sql("insert ignore into cusinfo (CorpNo_, Code_, ShortName_, SalesMode_) values ('911001', 'I8R1', '八号门店', 1),"
                + " ('918003', 'I8R9', '八号外店', 1)");
        TestApp.sql("insert ignore into ourinfo (CorpNo_, ShortName_, Name_) values ('918003', '八号外帐', '八号外帐')");
    }

    @Test
    void pickAMemberCard() throws Exception {
        // The card is appended without a code, so the code is read back by phone below.
        CrmServices.TAppVipCard.Append.callLocal(TestApp.HANDLE, DataRow.of("CusCode_", "I8R1", "Name_", "八号选卡",
                "Phone_", "13808083001", "Status_", 1));
        String page = TestApp.page("/forms/SelectVipCard?cusCode=I8R1&selectTarget=TFrmPaidAR.append2&proirPage=VipInfo"
                + "&selectTitle=pick", false);
        String code = CrmServices.TAppVipCard.verifyCard.callLocal(TestApp.HANDLE, DataRow.of("Phone_", "13808083001"))
                .dataOut().getString("Code_");
        // Each card links back to the select target with its cardNo. The page also offers a link
        // to create a card for the same customer.
        assertTrue(page.contains("TFrmPaidAR.append2?cardNo=" + code + "\">选择") && page.contains("八号选卡"), page);
        assertTrue(page.contains("TFrmVipCard.append?cusCode=I8R1&amp;selectTarget=TFrmPaidAR.append2"), page);
    }

    @Test
    void memberApiRegistersThenUpdatesByMobile() throws Exception {
        // With no parameters, the API answers JSON with result false.
        assertEquals("{\"result\":false,\"message\":\"帐套编号不允许为空\"}", TestApp.page("/forms/FrmVipCardApi", false));
        String page = TestApp.page("/forms/FrmVipCardApi", false, "corpNo", "918003", "mobile", "13808083002", "name",
                "八号接口");
        // Account 918003 has no default retail customer yet, so registration is refused.
        assertTrue(page.contains("帐套 918003 未设置默认零售客户代码"), page);

        // Sets I8R9 as the default customer of 918003; cards registered after this are bound to
        // it.
        TestApp.sql("insert into VineOptions (CorpNo_, Code_, Value_) values ('918003', 'BEDefaultCusCode', 'I8R9')");
        page = TestApp.page("/forms/FrmVipCardApi", false, "corpNo", "918003", "mobile", "13808083002", "name", "八号接口",
                "birthday", "1988-08-08", "area5", "陕西省西安市雁塔区高新路", "remark", "小程序");
        assertEquals("{\"result\":true,\"message\":\"success\"}", page);
        // Posting the same mobile again updates the existing card's name instead of failing.
        page = TestApp.page("/forms/FrmVipCardApi", false, "corpNo", "918003", "mobile", "13808083002", "name", "八号接口改");
        assertTrue(page.contains("\"result\":true"), page);

        // The card belongs to account 918003, so it is looked up through a session for that
        // account.
        IHandle corp = () -> new AppSession("918003", "91800301", "八号测试");
        DataRow card = CrmServices.TAppVipCard.verifyCard.callLocal(corp, DataRow.of("Phone_", "13808083002")).dataOut()
                .current();
        assertEquals("八号接口改", card.getString("Name_"));
        // CusCode_ comes from the default customer set above. Remark_ and BirthDay_ from the first
        // call survive the name-only update.
        assertEquals("I8R9", card.getString("CusCode_"));
        assertEquals("小程序", card.getString("Remark_"));
        assertEquals("1988-08-08", card.getDatetime("BirthDay_").getDate());
    }
}
