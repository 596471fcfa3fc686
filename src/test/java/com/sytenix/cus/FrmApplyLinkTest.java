/*
 * Walks the link application pages of FrmApplyLink as the signed-in corp 911001, with its
 * customers K1121 and K1122. The entry page redirects by state: back to the customer form with a
 * buffered message when the mobile is empty, to showUnunited while no accepted link exists, and to
 * showConnect once the other corp has accepted. The second test applies, applies again and
 * cancels. The third has corp 110022 accept through ApiLinkCard2, then switches the card off on
 * the page.
 */
package com.sytenix.cus;

import static com.sytenix.TestApp.location;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sytenix.TestApp;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.other.MemoryBuffer;
import site.diteng.common.admin.other.RemoteToken;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.csp.api.ApiLinkCard2;
import site.diteng.csp.api.CspServer;

/** Link applications of the signed-in corp 911001 to the corps of its customers (110021, 110022). */
class FrmApplyLinkTest {

    @BeforeAll
    static void start() throws Exception {
        TestApp.start();
        // insert ignore lets start() run again over existing rows; user 11002101 has the mobile
        // given for K1121 below, and showUnunited then lists corp 110021.
        TestApp.sql("insert ignore into ourinfo (CorpNo_, ShortName_, Name_) values ('110021', '十一己', '十一己公司'),"
                + " ('110022', '十一庚', '十一庚公司')");
        TestApp.sql("insert ignore into s_userinfo (CorpNo_, Code_, Name_, Mobile_) values ('110021', '11002101', '己', '13911000021')");
        TestApp.sql("insert ignore into cusinfo (CorpNo_, Code_, ShortName_) values ('911001', 'K1121', '十一己客户'),"
                + " ('911001', 'K1122', '十一庚客户')");
        // Corp 110022's supplier record S1122 points back to 911001 through VineCorp_; SetSupLink
        // names it later.
        TestApp.sql("insert ignore into supinfo (CorpNo_, Code_, ShortName_, VineCorp_) values ('110022', 'S1122', '演示', '911001')");
    }

    @Test
    void executeRoutesTheCustomerOrRefusesAnEmptyMobile() throws Exception {
        // location returns the redirect target; an empty mobile sends the user back to
        // TFrmCusInfo.modify.
        assertTrue(location("/forms/FrmApplyLink?cusCode=K1121&mobile=", false).endsWith("TFrmCusInfo.modify"));
        // The refusal text is read from the user form buffer of TFrmCusInfo.modify, keyed by the
        // user code; the try closes the buffer.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, TestApp.HANDLE.getUserCode(), "TFrmCusInfo.modify")) {
            assertEquals("手机号码不允许为空！", buff.getString("msg"));
        }
        assertTrue(location("/forms/FrmApplyLink?cusCode=K1121&mobile=13911000021", false).contains("FrmApplyLink.showUnunited?"));
    }

    @Test
    void ununitedListsTheCustomersCorpsAndAppliesAndCancels() throws Exception {
        String page = TestApp.page("/forms/FrmApplyLink.showUnunited?ExistLink=false&CusCode_=K1121&Mobile_=13911000021", false);
        // The & of the apply link is HTML-escaped as &amp; in the page.
        assertTrue(page.contains("十一己") && page.contains("FrmApplyLink.createApply?corpNo=110021&amp;cusCode=K1121"), page);
        TestApp.page("/forms/FrmApplyLink.createApply?corpNo=110021&cusCode=K1121", false);
        // Called without parameters, the page still reports the K1121 application just made.
        page = TestApp.page("/forms/FrmApplyLink.showUnunited", false);
        assertTrue(page.contains("互联申请已发送，等待对方同意！") && page.contains("互联申请中"), page);
        // Takes the card number from the cancel link: the text after cancelApply?cardNo= up to the
        // next quote.
        String cardNo = page.split("FrmApplyLink.cancelApply\\?cardNo=")[1].split("\"")[0];
        // A second application to the same corp is refused, naming the card that already exists.
        TestApp.page("/forms/FrmApplyLink.createApply?corpNo=110021&cusCode=K1121", false);
        assertTrue(TestApp.page("/forms/FrmApplyLink.showUnunited", false).contains("已存在互联卡 " + cardNo));
        TestApp.page("/forms/FrmApplyLink.cancelApply?cardNo=" + cardNo, false);
        page = TestApp.page("/forms/FrmApplyLink.showUnunited", false);
        assertTrue(page.contains("互联申请已取消！") && page.contains("未申请互联"), page);
    }

    @Test
    void connectShowsTheAcceptedCardAndSwitchesIt() throws Exception {
        TestApp.page("/forms/FrmApplyLink.createApply?corpNo=110022&cusCode=K1122", false);
        // Download by CusCode_ 110022 returns the card created just above, with its number and
        // customer password.
        DataRow card = CspServer.target(ApiLinkCard2.class).Download(TestApp.HANDLE, DataRow.of("CusCode_", "110022")).current();
        // the customer's corp accepts with the card's password and names its supplier record of 911001
        RemoteToken other = new RemoteToken(TestApp.HANDLE, "110022");
        // CusLinkActive runs as corp 110022 through a RemoteToken and is given the card's
        // password.
        assertTrue(CspServer.target(ApiLinkCard2.class).CusLinkActive(other, DataRow.of("CardNo_", card.getString("CardNo_"),
                "CusPassword_", card.getString("CusPassword_"))).isOk());
        CspServer.target(ApiLinkCard2.class).SetSupLink(other, DataRow.of("CardNo_", card.getString("CardNo_"), "UpSupCode_", "S1122"));

        // Once the link is accepted, the entry page goes to showConnect even for a mobile no
        // seeded user has.
        assertTrue(location("/forms/FrmApplyLink?cusCode=K1122&mobile=13911000022", false).contains("FrmApplyLink.showConnect?"));
        String page = TestApp.page("/forms/FrmApplyLink.showConnect?cardNo=" + card.getString("CardNo_"), false);
        // The page shows the linked corp's short name, the linked state and a switch link carrying
        // final=false.
        assertTrue(page.contains("value=\"十一庚\"") && page.contains("已互联") && page.contains("final=false"), page);
        // final=false switches the link off; afterwards the page reports it stopped and shows 停用.
        TestApp.page("/forms/FrmApplyLink.updateFinal?cardNo=" + card.getString("CardNo_") + "&final=false", false);
        page = TestApp.page("/forms/FrmApplyLink.showConnect", false);
        assertTrue(page.contains("互联已停用！") && page.contains("value=\"停用\""), page);
        // An unknown card number gives a not-found message that names it.
        assertTrue(TestApp.page("/forms/FrmApplyLink.showConnect?cardNo=X11", false).contains("未找到此互联卡 X11 的相关信息！"));
    }
}
