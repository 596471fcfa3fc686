/*
 * Drives the customer follow-up pages end to end against TestApp. A one-time setup inserts
 * customers 7F01 and 7F02. Each test appends records through the append form, then finds each
 * record's UID_ in the followup table by its content text. The first test walks create, list,
 * modify, save and delete, and the second attaches two uploaded files and removes the image.
 * Several requests carry no uid and depend on the record opened by the request just before them,
 * so the calls must stay in this order.
 */
package com.sytenix.cus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sytenix.TestApp;

class FrmCusFollowUpTest {

    @BeforeAll
    static void start() throws Exception {
        // insert ignore skips rows whose keys already exist, so the setup can run again against
        // the same database.
        TestApp.start();
        TestApp.sql("insert ignore into cusinfo (CorpNo_, Code_, ShortName_, Name_) values"
                + " ('911001', '7F01', '七跟甲', '七跟甲公司'), ('911001', '7F02', '七跟乙', '七跟乙公司')");
    }

    /**
     * Matches on exact content, so each test must use content text that no other followup row
     * shares, or the lookup may return another record's UID_.
     */
    private static String uid(String content) throws Exception {
        return TestApp.value("select UID_ from followup where Content_='" + content + "'");
    }

    @Test
    void addListEditAndDelete() throws Exception {
        // An empty Content_ must be refused with the blank-content message, and nothing is saved
        // for it.
        String page = TestApp.page("/forms/FrmCusFollowUp.append", false, "opera", "append", "CusCode_", "7F01",
                "Content_", "");
        assertTrue(page.contains("跟进内容不允许为空!"), page);
        TestApp.page("/forms/FrmCusFollowUp.append", false, "opera", "append", "CusCode_", "7F01", "Content_", "七甲拜访",
                "Address_", "上海", "LngLat_", "121.4,31.2");
        TestApp.page("/forms/FrmCusFollowUp.append", false, "opera", "append", "CusCode_", "7F02", "Content_", "七乙电话");
        String uid = uid("七甲拜访");

        // Filtering by cusCode=7F01 must list 7F01's record with a modify link carrying its uid,
        // while 7F02's record stays out of the list.
        page = TestApp.page("/forms/FrmCusFollowUp?cusCode=7F01", false);
        assertTrue(page.contains("七甲拜访") && page.contains("FrmCusFollowUp.modify?uid=" + uid), page);
        assertFalse(page.contains("七乙电话"), page);

        page = TestApp.page("/forms/FrmCusFollowUp.modify?uid=" + uid, false);
        assertTrue(page.contains("七跟甲公司") && page.contains("121.4,31.2"), page);
        // The save posts no uid, so it applies to the record opened by the modify?uid request
        // above, and the stored Address_ is then checked directly in the table.
        TestApp.page("/forms/FrmCusFollowUp.modify", false, "opera", "save", "Content_", "七甲再访", "Address_", "北京");
        assertTrue(TestApp.page("/forms/FrmCusFollowUp", false).contains("保存成功!"));
        assertEquals("北京", TestApp.value("select Address_ from followup where UID_=" + uid));

        TestApp.page("/forms/FrmCusFollowUp.delete?uid=" + uid, false);
        page = TestApp.page("/forms/FrmCusFollowUp?cusCode=7F01", false);
        assertTrue(page.contains("删除成功!") && !page.contains("七甲再访"), page);
    }

    @Test
    void uploadedFilesShowOnTheRecordAndAnImageIsDeleted() throws Exception {
        TestApp.page("/forms/FrmCusFollowUp.append", false, "opera", "append", "CusCode_", "7F02", "Content_", "七乙附件");
        String uid = uid("七乙附件");
        // Opening the upload page with the uid first ties the following multipart post to this
        // record, and that post sends two files under the same field name file1.
        TestApp.page("/forms/FrmCusFollowUp.upload?uid=" + uid, false);
        TestApp.upload("/forms/FrmCusFollowUp.upload", "submit", null, "upload", "file1", "报价.pdf", "pdf text", "file1", "门头.png",
                "png bytes");

        String page = TestApp.page("/forms/FrmCusFollowUp.modify?uid=" + uid, false);
        assertTrue(page.contains("保存成功!") && page.contains("<span>报价.pdf</span>"), page);
        // Files of this record are linked in oss_link under key2_ followUp- plus the uid, which is
        // how the image's file id is found.
        String fileId = TestApp.value("select file_id_ from oss_link where key2_='followUp-" + uid + "' and name_='门头.png'");
        assertTrue(page.contains("FrmCusFollowUp.delImg?fileId=" + fileId) && page.contains(".png\">"), page);

        TestApp.page("/forms/FrmCusFollowUp.delImg?fileId=" + fileId, false);
        // Loading modify again without a uid reuses the current record, where the pdf must remain
        // and the png preview must be gone.
        page = TestApp.page("/forms/FrmCusFollowUp.modify", false);
        assertTrue(page.contains("删除成功！") && page.contains("报价.pdf") && !page.contains(".png\">"), page);
    }
}
