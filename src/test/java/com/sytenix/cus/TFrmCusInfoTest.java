/*
 * Drives the customer archive pages over HTTP through TestApp.page against customers seeded in
 * corp 911001. Results are checked in the returned HTML and in the customer rows read back through
 * the TAppCusInfo.Download service. The @BeforeAll hook seeds 5C01 and 5C02 in category 1001 with
 * salesman 91100101. Many pages store a message and show it on the next page viewed, so a test
 * often posts an action and then reads a second page for the outcome. The message helper pulls the
 * text of the element with id message. Actions on ticked customers send checkBoxName values of the
 * form code=flag.
 */
package com.sytenix.cus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sytenix.TestApp;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import site.diteng.common.sign.CrmServices;

/** The customer archive: list, categories, status, add, edit, card, salesmen, contacts, delivery addresses. */
class TFrmCusInfoTest {

    @BeforeAll
    static void start() throws Exception {
        TestApp.start();
        TestApp.sql("insert ignore into cusinfo (CorpNo_, Code_, ShortName_, Name_, Mobile_, Area1_, ObjType_) values"
                + " ('911001', '5C01', '伍客甲', '伍客甲公司', '13955500001', '伍省', '1001'),"
                + " ('911001', '5C02', '伍客乙', '伍客乙公司', '13955500002', '', '1001')");
        TestApp.sql("insert ignore into CusSales (CorpNo_, CusCode_, SalesCode_) values ('911001', '5C01', '91100101'),"
                + " ('911001', '5C02', '91100101')");
    }

    static DataRow cus(String code) {
        // Fails the calling test, naming the code, when no customer matches; otherwise returns the
        // current record of the result.
        DataSet dataOut = CrmServices.TAppCusInfo.Download.callLocal(TestApp.HANDLE, DataRow.of("Code_", code)).dataOut();
        assertFalse(dataOut.eof(), code);
        return dataOut.current();
    }

    private static String message(String page) {
        // Captures the text after id="message"> up to the next tag; an empty string means no
        // message element was found.
        Matcher matcher = Pattern.compile("id=\"message\">([^<]*)").matcher(page);
        return matcher.find() ? matcher.group(1) : "";
    }

    @Test
    void listSearchesCustomersAndTheBoxShowsRecentOnes() throws Exception {
        String page = TestApp.page("/forms/TFrmCusInfo?submit=search&objType=&disable=0&fnl=&searchText=%E4%BC%8D%E5%AE%A2", false);
        assertTrue(page.contains("CusInfo?code=5C01") && page.contains("TFrmCusInfo.modify?code=5C02"), page);
        // Checkbox values pair a code with a flag; the updateStatus cases below send true for a
        // customer already in effect.
        assertTrue(page.contains("value=\"5C01=false\""), page);
        page = TestApp.page("/forms/TFrmCusInfo?submit=search&searchText=zzz5", false);
        // An empty result names the search text and offers to add a customer with it.
        assertTrue(page.contains("找不到【zzz5】") && page.contains("TFrmCusInfo.append?text=zzz5"), page);
        // With the second argument true, the page comes back as a chunk listing only the matching
        // 5C02.
        page = TestApp.page("/forms/TFrmCusInfo?submit=search&searchText=5C02", true);
        assertTrue(page.contains("class=\"chunk\"") && page.contains("伍客乙") && !page.contains("伍客甲"), page);

        // Opening the edit page of 5C02 makes it appear in the recent-customer box.
        TestApp.page("/forms/TFrmCusInfo.modify?code=5C02", false);
        assertTrue(TestApp.page("/forms/TFrmCusInfo.searchBox", false).contains("TFrmCusInfo.modify?code=5C02\">伍客乙"));
    }

    @Test
    void categoriesAreAddedBrowsedMovedIntoAndDeleted() throws Exception {
        // Ticks 5C02 for a later move; PCode 1001 is its current category.
        TestApp.page("/forms/TFrmCusInfo.moveCategory", false, "checkBoxName", "5C02=false", "PCode", "1001",
                "categoryTag", "cus");
        TestApp.page("/forms/TFrmCusInfo.appendCusObject", false, "opera", "append", "PCode", "1001", "name", "伍类",
                "remark", "五");
        String page = TestApp.page("/forms/TFrmCusInfo.moveCategory?PCode=1001", false);
        // The new child category's code is 1001 followed by four digits, read from its link.
        Matcher matcher = Pattern.compile("PCode=(1001\\d{4})\">伍类<").matcher(page);
        assertTrue(matcher.find(), page);
        String code = matcher.group(1);

        TestApp.page("/forms/TFrmCusInfo.moveCategory?PCode=" + code + "&moveTag=true", false);
        assertEquals(code, cus("5C02").getString("ObjType_"));
        // Without a fresh tick the second move changes nothing, so 5C02 stays in the new category.
        TestApp.page("/forms/TFrmCusInfo.moveCategory?PCode=1001&moveTag=true", false);
        assertEquals(code, cus("5C02").getString("ObjType_"));
        assertEquals("伍类", cus("5C02").getString("ObjName_"));
        // The category tree under 1001 now lists the child by name.
        page = TestApp.page("/forms/TFrmCusInfo?objType=1001&submit=updateBuff&searchText=", false);
        assertTrue(page.contains("TFrmCusInfo?objType=" + code + "&submit=updateBuff\">伍类</a>"), page);

        TestApp.page("/forms/TFrmCusInfo.deleteCusObject?code=" + code, false);
        // Deleting a category that still holds a customer is refused; the customer is ticked again
        // and moved back before the delete succeeds.
        assertTrue(TestApp.page("/forms/TFrmCusInfo.moveCategory?PCode=1001", false).contains("已被使用，不允许删除"));
        TestApp.page("/forms/TFrmCusInfo.moveCategory", false, "checkBoxName", "5C02=false", "PCode", code);
        TestApp.page("/forms/TFrmCusInfo.moveCategory?PCode=1001&moveTag=true", false);
        TestApp.page("/forms/TFrmCusInfo.deleteCusObject?code=" + code, false);
        assertTrue(message(TestApp.page("/forms/TFrmCusInfo.moveCategory?PCode=1001", false)).contains("删除成功"));
    }

    @Test
    void tickedCustomersTakeEffectAndStopOrEnable() throws Exception {
        TestApp.page("/forms/TFrmCusInfo.updateStatus", false, "newStatus", "1");
        // With nothing ticked, the status change is refused.
        assertTrue(message(TestApp.page("/forms/TFrmCusInfo", false)).startsWith("您未选中任何一个客户"));
        TestApp.page("/forms/TFrmCusInfo.updateStatus", false, "newStatus", "1", "checkBoxName", "5C01=false");
        assertTrue(cus("5C01").getBoolean("Final_"));
        TestApp.page("/forms/TFrmCusInfo.updateStatus", false, "newStatus", "1", "checkBoxName", "5C01=true");
        // Sending 5C01 with the flag true, as already in effect, is refused as a repeat.
        assertEquals("不允许重复生效已生效的客户资料！", message(TestApp.page("/forms/TFrmCusInfo", false)));
        TestApp.page("/forms/TFrmCusInfo.updateStatus", false, "newStatus", "0", "checkBoxName", "5C01=true");
        assertFalse(cus("5C01").getBoolean("Final_"));

        // Opera 1 disables the ticked customers and 0 enables them; with nothing ticked the action
        // is refused.
        TestApp.page("/forms/TFrmCusInfo.batchStopOrEnable", false, "opera", "1");
        assertEquals("请先勾选客户，再执行此操作！", message(TestApp.page("/forms/TFrmCusInfo", false)));
        TestApp.page("/forms/TFrmCusInfo.batchStopOrEnable", false, "opera", "1", "checkBoxName", "5C01=false",
                "checkBoxName", "5C02=false");
        assertTrue(cus("5C01").getBoolean("Disable_") && cus("5C02").getBoolean("Disable_"));
        TestApp.page("/forms/TFrmCusInfo.batchStopOrEnable", false, "opera", "0", "checkBoxName", "5C02=false");
        // stopOrEable with forbid=true on the disabled 5C01 reports it enabled, so both customers
        // end up enabled.
        TestApp.page("/forms/TFrmCusInfo.stopOrEable?code=5C01&forbid=true", false);
        assertEquals("该客户已成功启用！", message(TestApp.page("/forms/TFrmCusInfo.modify?code=5C01", false)));
        assertFalse(cus("5C01").getBoolean("Disable_") || cus("5C02").getBoolean("Disable_"));
    }

    @Test
    void appendRefusesEmptyShortNameAndConfirmsSimilarCustomers() throws Exception {
        String page = TestApp.page("/forms/TFrmCusInfo.append", false, "opera", "append", "ShortName_", "", "Name_", "x");
        assertEquals("客户简称不能为空！", message(page));
        // Area3_ holds 请选择, which is left out; the listed address is built from Area1_, Area2_ and
        // Area5_ alone: 广东省深圳市科技园.
        TestApp.page("/forms/TFrmCusInfo.append", false, "opera", "append", "ShortName_", "伍新客", "Name_", "伍新客公司",
                "Mobile_", "13955500009", "Area1_", "广东省", "Area2_", "深圳市", "Area3_", "请选择", "Area5_", "科技园");
        page = TestApp.page("/forms/TFrmCusInfo?submit=search&objType=&disable=0&fnl=&searchText=%E4%BC%8D%E6%96%B0%E5%AE%A2", false);
        assertTrue(page.contains("广东省深圳市科技园"), page);
        DataSet found = CrmServices.TAppCusInfo.Download.callLocal(TestApp.HANDLE, DataRow.of("SearchText_", "伍新客"))
                .dataOut();
        assertEquals(1, found.size());
        assertEquals("伍新客公司", found.getString("Name_"));

        // a customer of the same province whose name holds the new short name
        TestApp.page("/forms/TFrmCusInfo.append", false, "opera", "append", "ShortName_", "伍客", "Name_", "伍客公司",
                "Area1_", "伍省");
        // 5C01 is offered as similar because its Area1_ is 伍省 and its Name_ 伍客甲公司 contains the new
        // short name. Passing opera=true adds the new customer anyway.
        page = TestApp.page("/forms/TFrmCusInfo.repeatCus?shortName=%E4%BC%8D%E5%AE%A2", false);
        assertTrue(page.contains("CusInfo?code=5C01&amp;url=TFrmCusInfo.repeatCus\">伍客甲"), page);
        TestApp.page("/forms/TFrmCusInfo.repeatCus?shortName=%E4%BC%8D%E5%AE%A2&opera=true", false);
        assertEquals(1, CrmServices.TAppCusInfo.Download.callLocal(TestApp.HANDLE, DataRow.of("SearchText_", "伍客公司"))
                .dataOut().size());
        // A short name with no pending new customer gives the expired-cache message.
        assertEquals("缓存已失效，请重新新增客户！", message(TestApp.page("/forms/TFrmCusInfo.repeatCus?shortName=none5", false)));
    }

    @Test
    void modifySavesTheFormAndTheCardShowsTheCustomer() throws Exception {
        // Two effective BC documents for 5C01 dated today, worth 80 and 20, feed the card's
        // monthly figures: count 2, amount 100.0.
        TestApp.sql("insert ignore into TranB1H (CorpNo_, TB_, TBNo_, TBDate_, CusCode_, TOriAmount_, Status_)"
                + " values ('911001', 'BC', 'BC5001', curdate(), '5C01', 80, 1), ('911001', 'BC', 'BC5002', curdate(), '5C01', 20, 1)");
        String page = TestApp.page("/forms/TFrmCusInfo.modify?code=5C01", false);
        assertTrue(page.contains("客户代码：5C01") && page.contains("value=\"伍客甲公司\""), page);
        // An emptied short name is refused on save.
        page = TestApp.page("/forms/TFrmCusInfo.modify", false, "opera", "modify", "code", "5C01", "ShortName_", "");
        assertEquals("客户简称不能为空！", message(page));
        TestApp.page("/forms/TFrmCusInfo.modify", false, "opera", "modify", "code", "5C01", "ShortName_", "伍客甲",
                "Name_", "伍客甲新公司", "Tel1_", "029-5555", "OutUPLevel_", "2", "GetLastUP_", "1", "Area1_", "陕西省",
                "Area2_", "西安市", "Area5_", "钟楼");
        // The success message appears on the next view of the modify page.
        assertEquals("客户【5C01】资料修改成功！", message(TestApp.page("/forms/TFrmCusInfo.modify", false)));
        DataRow row = cus("5C01");
        assertEquals("伍客甲新公司", row.getString("Name_"));
        assertEquals("029-5555", row.getString("Tel1_"));
        // Address_ joins Area1_, Area2_ and Area5_: 陕西省 + 西安市 + 钟楼.
        assertEquals("陕西省西安市钟楼", row.getString("Address_"));
        assertEquals(2, row.getInt("OutUPLevel_"));
        assertTrue(row.getBoolean("GetLastUP_"));

        page = TestApp.page("/forms/CusInfo?code=5C01", false);
        assertTrue(page.contains("客户简称：伍客甲") && page.contains("本月销售：笔数 2，金额 100.0"), page);
        assertTrue(TestApp.page("/forms/CusInfo?code=5NONE", false).contains("查不到此客户"));
        assertTrue(TestApp.page("/forms/Crm", false).contains("<a href=\"TFrmCusInfo\">客户档案管理</a>"));
    }

    @Test
    void salesmenAreAddedOnceAndDeleted() throws Exception {
        TestApp.sql("insert ignore into s_userinfo (CorpNo_, Code_, Name_) values ('911001', '91100505', '伍业务')");
        // Before any change the page already lists one salesman.
        assertTrue(TestApp.page("/forms/TFrmCusInfo.registResbusiness?cusCode=5C02", false).contains("管理员"));
        // Opening the append page with code=5C02 selects the customer that the following posts
        // apply to.
        TestApp.page("/forms/TFrmCusInfo.appendSales?code=5C02", false);
        // Level_ 0 counts as no level.
        String page = TestApp.page("/forms/TFrmCusInfo.appendSales", false, "opera", "a", "Level_", "0", "SalesCode_", "91100505");
        assertEquals("业务人员的层级不能为空！", message(page));
        page = TestApp.page("/forms/TFrmCusInfo.appendSales", false, "opera", "a", "Level_", "2");
        assertEquals("业务人员不能为空，请您选择一个业务人员！", message(page));
        page = TestApp.page("/forms/TFrmCusInfo.appendSales", false, "opera", "a", "Level_", "2", "SalesCode_", "91100101");
        // 91100101 is already linked to 5C02 by the seed, so it is refused as a duplicate.
        assertEquals("您已添加过该业务人员，无需重复添加！", message(page));
        TestApp.page("/forms/TFrmCusInfo.appendSales", false, "opera", "a", "Level_", "2", "SalesCode_", "91100505");
        assertTrue(TestApp.page("/forms/TFrmCusInfo.registResbusiness?cusCode=5C02", false).contains(">伍业务</a>"));

        TestApp.page("/forms/TFrmCusInfo.deleteSales?salesCode=91100505&cusCode=5C02", false);
        page = TestApp.page("/forms/TFrmCusInfo.registResbusiness?cusCode=5C02", false);
        // The deletion is reported on the next view of the list, and the salesman is gone from it.
        assertEquals("责任业务91100505删除成功！", message(page));
        assertFalse(page.contains(">伍业务</a>"), page);
    }

    @Test
    void contactsAreAddedEditedAndDeletedAndTheFirstIsCopiedToTheCustomer() throws Exception {
        // Opening the contact list for 5C01 sets the customer that the append, modify and delete
        // calls apply to.
        TestApp.page("/forms/TFrmCusInfo.registMoreContact?cusCode=5C01", false);
        String page = TestApp.page("/forms/TFrmCusInfo.appendContact", false, "opera", "append", "Contact_", "");
        assertEquals("联系人姓名不允许为空！", message(page));
        TestApp.page("/forms/TFrmCusInfo.appendContact", false, "opera", "append", "Contact_", "伍联一", "Mobile_", "13955510001");
        TestApp.page("/forms/TFrmCusInfo.appendContact", false, "opera", "append", "Contact_", "伍联二", "Mobile_",
                "13955510002", "InputBirthday_", "1980/02/03", "ReminderType_", "2");
        // The first contact added is copied to the customer's own Contact_.
        assertEquals("伍联一", cus("5C01").getString("Contact_"));

        TestApp.page("/forms/TFrmCusInfo.modifyContact", false, "opera", "modify", "cusCode", "5C01", "it", "2",
                "Contact_", "伍联二改", "Mobile_", "13955510022");
        page = TestApp.page("/forms/TFrmCusInfo.registMoreContact?cusCode=5C01", false);
        assertTrue(message(page).equals("修改成功！") && page.contains("伍联二改"), page);
        TestApp.page("/forms/TFrmCusInfo.deleteContact?cusCode=5C01&it=1", false);
        page = TestApp.page("/forms/TFrmCusInfo.registMoreContact?cusCode=5C01", false);
        // After contact 1 is deleted, the remaining contact is reached as it=1, and its name and
        // mobile become the customer's.
        assertTrue(page.contains("TFrmCusInfo.modifyContact?cusCode=5C01&amp;it=1\">") && !page.contains("伍联一"), page);
        assertEquals("伍联二改", cus("5C01").getString("Contact_"));
        assertEquals("13955510022", cus("5C01").getString("Mobile_"));
        TestApp.page("/forms/TFrmCusInfo.modifyContact", false, "opera", "modify", "cusCode", "5C01", "it", "1",
                "Contact_", "伍联二改", "Mobile_", "13955510022", "Email_", "wu@x.cn");
        // Editing the first contact copies its email to the customer as well.
        assertEquals("wu@x.cn", cus("5C01").getString("Email_"));
    }

    @Test
    void deliveryAddressesAreAddedEditedAndDeleted() throws Exception {
        // Opening the address list with cusCode sets the customer for the posts that follow.
        TestApp.page("/forms/TFrmCusInfo.searchReceiving?cusCode=5C02", false);
        // Each destination holds a single backslash between province and city, and the list shows
        // it without the backslash: 伍省伍市 followed by the detail.
        for (String contact : new String[] { "伍收一", "伍收二" })
            TestApp.page("/forms/TFrmCusInfo.appendReceiving", false, "opera", "append", "destination_", "伍省\\伍市",
                    "receive_detail_", contact + "路", "contact_", contact, "mobile_", "13955520000");
        String page = TestApp.page("/forms/TFrmCusInfo.searchReceiving", false);
        assertTrue(page.contains("<td>伍省伍市伍收一路</td><td>伍收一</td>") && page.contains("modifyReceiving?index=2"), page);

        TestApp.page("/forms/TFrmCusInfo.modifyReceiving?index=2", false, "opera", "modify", "destination_", "伍省",
                "receive_detail_", "新路", "contact_", "伍收二", "mobile_", "1");
        TestApp.page("/forms/TFrmCusInfo.deleteReceiving?index=1", false);
        // An index with no address is refused with a message naming that index.
        assertEquals("找不到收货地址7", message(TestApp.page("/forms/TFrmCusInfo.modifyReceiving?index=7", false)));
        // a new address after a delete takes the next free index
        TestApp.page("/forms/TFrmCusInfo.appendReceiving", false, "opera", "append", "destination_", "伍省",
                "receive_detail_", "三路", "contact_", "伍收三", "mobile_", "3");
        page = TestApp.page("/forms/TFrmCusInfo.searchReceiving", false);
        // The edited address shows as 伍省新路, the deleted first one is gone, and the new one is
        // index 3.
        assertTrue(page.contains("<td>伍省新路</td>") && !page.contains("伍收一") && page.contains("deleteReceiving?index=3"),
                page);
        // An empty cusCode on the append page is refused as a calling error.
        assertEquals("调用错误，客户代码不允许为空！",
                message(TestApp.page("/forms/TFrmCusInfo.appendReceiving?cusCode=", false)));
    }
}
