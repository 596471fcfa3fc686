/*
 * Tests the phone book service TAppPhoneInfo for contact cards and groups. call goes through
 * TestApp.ok, which expects success, refused sends the input as JSON through TestApp.service and
 * returns the refusal message, and card reads one PH_Book field of a number with SQL, null when
 * there is no such row. The steps depend on each other: later calls edit, move or delete the cards
 * and groups that earlier calls created.
 */
package com.sytenix.cus;

import static com.sytenix.TestApp.value;
import static com.sytenix.TestApp.head;
import static com.sytenix.TestApp.ok;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sytenix.TestApp;

import cn.cerc.db.core.DataSet;

class TAppPhoneInfoTest {

    @BeforeAll
    static void start() throws Exception {
        TestApp.start();
    }

    private static DataSet call(String method, DataSet dataIn) throws Exception {
        return ok("TAppPhoneInfo." + method, dataIn);
    }

    private static String refused(String method, DataSet dataIn) throws Exception {
        DataSet ds = TestApp.service("TAppPhoneInfo." + method, dataIn.json());
        assertEquals(false, ds.isOk(), method);
        return ds.message();
    }

    private static String card(String code, String field) throws Exception {
        return value("select " + field + " from PH_Book where CorpNo_='911001' and Code_='" + code + "'");
    }

    @Test
    void cardsAreSavedCopiedEditedAndDeleted() throws Exception {
        DataSet save = head("ID_", 0, "PhoneNumber_", "13900016001", "Group_", 1, "Type_", 4, "Contact_", "张三");
        // Each appended row is a message record saved under the card in the head.
        save.append().setValue("MsgType_", 0).setValue("TBDate_", "2024-03-01").setValue("Content_", "来电");
        save.append().setValue("MsgType_", 0).setValue("TBDate_", "2024-03-02").setValue("Content_", "回访");
        call("save_phoneinfo", save);
        DataSet info = call("get_phoneinfo", head("PhoneNumber_", "13900016001"));
        // get_phoneinfo returns the card in the head and its two message rows, and the current row
        // read here holds the second content.
        assertEquals("张三/2/回访", info.head().getString("Contact_") + "/" + info.size() + "/" + info.getString("Content_"));
        info = call("get_phoneinfo", head("PhoneNumber_", "13900016999"));
        // An unknown number still answers, with Type_ 4 and ID_ 0 in the head.
        assertEquals("4/0", info.head().getString("Type_") + "/" + info.head().getString("ID_"));

        call("save_carte", head("CorpNo_", "911001", "Code_", "13900016002", "Group_", 1, "Type_", 1, "Contact_", "李四"));
        // A second card with a number already on file is refused with the contact it belongs to.
        assertEquals("存在联系号码 13900016002 已登记给联系人 李四！",
                refused("save_carte", head("CorpNo_", "911001", "Code_", "13900016002", "Contact_", "x")));
        assertEquals(1, call("search_phoneinfo", head("SearchText_", "1390001600", "Type_", 1)).size());

        assertEquals("您复制的联系号码不允许为空！", refused("copy_phoneinfo", head("PhoneNumber_", "")));
        // Copying a known number answers with MsgType_ 1 in the head.
        assertEquals(1, call("copy_phoneinfo", head("PhoneNumber_", "13900016001")).head().getInt("MsgType_"));
        // Copying a new number with a type and contact creates its card, whose UID_ is used below.
        call("copy_phoneinfo", head("PhoneNumber_", "13900016003", "Type_", 4, "Contact_", "王五"));
        String uid3 = card("13900016003", "UID_");

        // Changing a card's number to one that already exists is refused.
        assertEquals("手机号码【13900016001】已存在，不允许修改！",
                refused("modify_carte", head("UID_", uid3, "Code_", "13900016003", "NewCode", "13900016001")));
        // An empty NewCode keeps the number and updates the contact; the card is still found under
        // company 911001 although CorpNo_ 911002 was posted.
        call("modify_carte", head("UID_", uid3, "Code_", "13900016003", "NewCode", "", "Contact_", "王六", "CorpNo_", "911002"));
        assertEquals("王六", card("13900016003", "Contact_"));

        DataSet delete = new DataSet();
        delete.append().setValue("UID_", card("13900016002", "UID_"));
        // The card made by save_carte is refused with a source-based message, while the copied
        // card below can be deleted.
        assertEquals("来源于【客户档】不允许删除", refused("delete_carte", delete));
        // setValue replaces the UID_ of the one row already in the dataset.
        delete.setValue("UID_", uid3);
        call("delete_carte", delete);
        assertEquals(null, card("13900016003", "UID_"));
        assertEquals("因电信法规限制，不再支持此服务", refused("sendsmessage", new DataSet()));
    }

    @Test
    void groupsAreAddedMovedToAndDeleted() throws Exception {
        assertEquals("群组名称不能为空！", refused("add_group", head("Name_", "")));
        String group = call("add_group", head("Name_", "十六群", "ParentGroup_", 1)).head().getString("Group_");
        call("save_carte", head("CorpNo_", "911001", "Code_", "13900016011", "Group_", 1, "Type_", 4, "Contact_", "甲"));
        DataSet move = head("Group_", group);
        move.append().setValue("Code_", "13900016011");
        call("move_cartegroup", move);
        assertEquals(group, card("13900016011", "Group_"));
        // The description is the group name followed by its card count, here the one moved card.
        assertEquals("十六群 [1]", call("get_groupDesc", head("Group_", group)).head().getString("Desc_"));
        assertEquals("管理员", call("search_group", head("Group_", group)).getString("AppName"));

        // Group 1 is the system default group and cannot be deleted.
        assertEquals("系统默认分组，无法删除！", refused("delete_group", head("Group_", 1)));
        call("delete_group", head("Group_", group));
        // Deleting the group puts its cards back into group 1 and removes the PH_Group row.
        assertEquals("1", card("13900016011", "Group_"));
        assertEquals("0", value("select count(*) from PH_Group where CorpNo_='911001' and Group_=" + group));
    }
}
