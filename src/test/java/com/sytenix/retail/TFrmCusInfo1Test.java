/*
 * Exercises the retail customer form TFrmCusInfo1 from end to end. It covers searching and
 * browsing categories, setting customers effective, adding and editing customers, responsible
 * salesmen, moving customers between categories, Excel import and export, and the member map. Seed
 * customers R901 to R904, a category, a salesman and a card with coordinates are inserted in
 * start. Each test posts to the form through TestApp.page and checks the HTML, or reads the stored
 * customer back through the TAppCusInfo1.Download service with customer. Many actions report their
 * outcome only on the next request, which message reads, so each action is followed by a visit
 * before any check.
 */
package com.sytenix.retail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sytenix.TestApp;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import jxl.Sheet;
import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import site.diteng.common.sign.CrmServices;

class TFrmCusInfo1Test {
    /**
     * These are the search fields that list always sends, in this order.
     */
    private static final String FIELDS = "searchText,fnl,objType,outUPLevel,salesCode,cusType,dateFrom,dateTo";

    @BeforeAll
    static void start() throws Exception {
        TestApp.start();
        // R901 is pinned (CusViewTop_ 1), already effective (Final_ 1) and at price level 4. R902
        // sits in category 10019901. R903 and R904 are left for the edit and move tests.
        TestApp.sql("insert ignore into cusinfo (CorpNo_, Code_, ShortName_, Name_, SalesMode_, OutUPLevel_,"
                + " CusViewTop_, Final_, Mobile_, ObjType_) values"
                + " ('911001', 'R901', '九号置顶店', '九号置顶店', 1, 4, 1, 1, '13909090901', ''),"
                + " ('911001', 'R902', '九号普通店', '九号普通店', 1, 2, 0, 0, '13909090902', '10019901'),"
                + " ('911001', 'R903', '九号修改店', '九号修改店', 1, 2, 0, 0, '13909090903', ''),"
                + " ('911001', 'R904', '九号分类店', '九号分类店', 1, 2, 0, 0, '13909090904', '')");
        TestApp.sql("insert ignore into objtype (CorpNo_, Code_, Name_) values ('911001', '10019901', '九号分类')");
        TestApp.sql("insert ignore into s_userinfo (CorpNo_, Code_, Name_) values ('911001', '91100109', '九号业务员')");
        TestApp.sql("insert ignore into vipcard (CorpNo_, Code_, Name_, Phone_, CusCode_, Address_, Longitude_,"
                + " Latitude_, Status_) values ('911001', '9909090901', '九号地图会员', '13909090911', 'R901',"
                + " '陕西省西安市雁塔区高新路', '108.919', '34.230', 1)");
    }

    /** The list's path (submit empty: the first visit) with every search field empty but the one given. */
    private static String list(String submit, String field, String value) {
        // For list("search", "outUPLevel", "4") the path is
        // /forms/TFrmCusInfo1?disable=0&submit=search&searchText=&fnl=&objType=&outUPLevel=4&salesCode=&cusType=&dateFrom=&dateTo=.
        // The value is appended exactly as given, with no URL encoding.
        StringBuilder path = new StringBuilder("/forms/TFrmCusInfo1?disable=0&submit=" + submit);
        for (String item : FIELDS.split(","))
            path.append('&').append(item).append('=').append(item.equals(field) ? value : "");
        return path.toString();
    }

    private static String message(String path) throws Exception {
        String page = TestApp.page(path, false);
        // Takes the text between id="message"> (13 characters long) and the next </div>, so the
        // page must contain that element.
        int at = page.indexOf("id=\"message\">");
        return page.substring(at + 13, page.indexOf("</div>", at));
    }

    private static DataRow customer(String code) {
        // Looks the customer up by code and requires exactly one row.
        DataSet ds = CrmServices.TAppCusInfo1.Download.callLocal(TestApp.HANDLE, DataRow.of("Code_", code)).dataOut();
        assertEquals(1, ds.size(), code);
        return ds.current();
    }

    @Test
    void listShowsPinnedFirstThenSearchesAndCategories() throws Exception {
        // On the first visit only pinned customers are expected: R901 shows, and the unpinned R902
        // does not.
        String page = TestApp.page(list("", "", ""), false);
        assertTrue(page.contains("CusInfo?code=R901&amp;"), page);
        assertFalse(page.contains("CusInfo?code=R902&amp;"), page);

        // 会员价 is price level 4
        page = TestApp.page(list("search", "outUPLevel", "4"), false);
        assertTrue(page.contains("value=\"4\" selected>会员价") && page.contains("CusInfo?code=R901&amp;")
                && !page.contains("CusInfo?code=R902&amp;"), page);

        // Searching under parent category 1001 offers its child 10019901 as a link that reloads
        // the list with submit=updateBuff.
        page = TestApp.page(list("search", "objType", "1001"), false);
        assertTrue(page.contains("TFrmCusInfo1?objType=10019901&amp;submit=updateBuff\" style=\"padding-right:1.5em;\">"
                + "九号分类"), page);
        page = TestApp.page(list("updateBuff", "objType", "10019901"), false);
        // Inside 10019901 the list shows R902 and a link back up one level.
        assertTrue(page.contains("CusInfo?code=R902&amp;") && page.contains("返回上级"), page);

        // The search text is passed already percent-encoded because list does not encode values.
        // No customer matches, so the page offers to create one with the same text.
        page = TestApp.page(list("search", "searchText", "%E4%B9%9D%E5%8F%B7%E6%97%A0"), false);
        assertTrue(page.contains("<a href=\"TFrmCusInfo.append?text=%E4%B9%9D%E5%8F%B7%E6%97%A0\">建立此客户</a>"), page);
    }

    @Test
    void updateStatusSetsEffectiveAndRefusesRepeats() throws Exception {
        String list = list("", "", "");
        // With no customer ticked, the action is refused. Each outcome is read from the list page
        // visited next.
        TestApp.page("/forms/TFrmCusInfo1.updateStatus", false, "newStatus", "1");
        assertEquals("您未选中任何一个客户，请您先选择一个客户再执行生效或者撤销！", message(list));
        // Each checkBoxName value matches that customer's Final_ state at that point. R901 is
        // seeded effective, so setting it effective again is refused, while R902=false goes
        // through.
        TestApp.page("/forms/TFrmCusInfo1.updateStatus", false, "newStatus", "1", "checkBoxName", "R901=true");
        assertEquals("不允许重复生效已生效的客户资料！", message(list));
        TestApp.page("/forms/TFrmCusInfo1.updateStatus", false, "newStatus", "1", "checkBoxName", "R902=false");
        assertEquals("执行生效操作成功！", message(list));
        assertTrue(customer("R902").getBoolean("Final_"));
        // Status 0 takes R902, which is now effective, back out.
        TestApp.page("/forms/TFrmCusInfo1.updateStatus", false, "newStatus", "0", "checkBoxName", "R902=true");
        assertFalse(customer("R902").getBoolean("Final_"));
    }

    @Test
    void appendMakesTheCustomerAndItsMemberCard() throws Exception {
        // Opens the blank form first; the posts below go to the same form.
        TestApp.page("/forms/TFrmCusInfo1.append", false);
        // An empty short name is refused. The next post fills in the name and leaves out the
        // mobile, which is refused too.
        String page = TestApp.page("/forms/TFrmCusInfo1.append", false, "opera", "append", "ShortName_", "",
                "Mobile_", "13909090921");
        assertTrue(page.contains("客户简称不能为空！"), page);
        page = TestApp.page("/forms/TFrmCusInfo1.append", false, "opera", "append", "ShortName_", "九号新店");
        assertTrue(page.contains("客户手机号码不允许为空！"), page);

        TestApp.page("/forms/TFrmCusInfo1.append", false, "opera", "append", "ShortName_", "九号新店", "Mobile_",
                "13909090921", "OutUPLevel_", "4", "Area1_", "广东省", "Area2_", "深圳市", "Area3_", "南山区", "Area5_", "科技园");
        // The new customer is found by its short name.
        DataSet ds = CrmServices.TAppCusInfo1.Download.callLocal(TestApp.HANDLE, DataRow.of("SearchText_", "九号新店"))
                .dataOut();
        assertEquals(1, ds.size());
        // The new customer is retail (SalesMode_ 1), keeps price level 4 and has one member card,
        // made with the same mobile.
        assertEquals(1, ds.getInt("SalesMode_"));
        assertEquals(4, ds.getInt("OutUPLevel_"));
        assertEquals(1, ds.getInt("CardNum_"));
        DataRow card = CrmServices.TAppVipCard.verifyCard.callLocal(TestApp.HANDLE, DataRow.of("Phone_", "13909090921"))
                .dataOut().current();
        assertEquals(ds.getString("Code_"), card.getString("CusCode_"));
        // The card gets a longitude for the posted address, 113.953 in this case.
        assertEquals("113.953", card.getString("Longitude_"));
    }

    @Test
    void modifySavesAndStopOrEnableTogglesDisable() throws Exception {
        // Picks R903. The posts below carry no code and act on this customer.
        TestApp.page("/forms/TFrmCusInfo1.modify?code=R903", false);
        String page = TestApp.page("/forms/TFrmCusInfo1.modify", false, "opera", "modify", "ShortName_", "");
        assertTrue(page.contains("客户简称不能为空！"), page);
        TestApp.page("/forms/TFrmCusInfo1.modify", false, "opera", "modify", "ShortName_", "九号改名店", "Mobile_",
                "13909090903", "OutUPLevel_", "4", "Discount_", "0.9", "InitAmount_", "0");
        // The save result is read from the modify page visited next.
        assertEquals("零售会员【R903】资料修改成功！", message("/forms/TFrmCusInfo1.modify"));
        DataRow row = customer("R903");
        assertEquals("九号改名店", row.getString("ShortName_"));
        assertEquals(0.9, row.getDouble("Discount_"));

        // forbid=false stops R903. Its page then reports the stop and offers 启用, and forbid=true
        // below enables it again (Disable_ false).
        TestApp.page("/forms/TFrmCusInfo1.stopOrEable?code=R903&forbid=false", false);
        page = TestApp.page("/forms/TFrmCusInfo1.modify?code=R903", false);
        assertTrue(page.contains("该客户已成功停用！") && page.contains("enableCus1();\">启用"), page);
        TestApp.page("/forms/TFrmCusInfo1.stopOrEable?code=R903&forbid=true", false);
        assertFalse(customer("R903").getBoolean("Disable_"));
    }

    @Test
    void responsibleSalesmenAddRefuseAndDelete() throws Exception {
        // Opens the salesman form for R901; the later posts name no customer.
        TestApp.page("/forms/TFrmCusInfo1.appendSales?code=R901", false);
        // Level_ 0 counts as no level and is refused.
        String page = TestApp.page("/forms/TFrmCusInfo1.appendSales", false, "opera", "x", "Level_", "0",
                "SalesCode_", "91100109");
        assertTrue(page.contains("业务人员的层级不能为空！"), page);
        page = TestApp.page("/forms/TFrmCusInfo1.appendSales", false, "opera", "x", "Level_", "1", "SalesCode_",
                "91100109");
        assertTrue(page.contains("业务人员添加成功"), page);
        // Adding the same salesman again, even at level 2, is refused.
        page = TestApp.page("/forms/TFrmCusInfo1.appendSales", false, "opera", "x", "Level_", "2", "SalesCode_",
                "91100109");
        assertTrue(page.contains("您已添加过该业务人员，无需重复添加！"), page);

        // The list for R901 shows the salesman together with a delete link.
        page = TestApp.page("/forms/TFrmCusInfo1.registResbusiness?cusCode=R901", false);
        assertTrue(page.contains("九号业务员") && page.contains("deleteSales?salesCode=91100109&amp;cusCode=R901"), page);
        TestApp.page("/forms/TFrmCusInfo1.deleteSales?salesCode=91100109&cusCode=R901", false);
        // The deletion result shows on the next list visit, and the salesman is gone.
        page = TestApp.page("/forms/TFrmCusInfo1.registResbusiness", false);
        assertTrue(page.contains("责任业务91100109删除成功！") && !page.contains("九号业务员"), page);
    }

    @Test
    void categoriesMoveTheTickedCustomers() throws Exception {
        // Ticking R904 under parent 1001 offers 10019901 as a target with moveTag=true. Following
        // that link moves R904 into 10019901.
        String page = TestApp.page("/forms/TFrmCusInfo1.moveCategory", false, "PCode", "1001", "categoryTag", "cus1",
                "checkBoxName", "R904=false");
        assertTrue(page.contains("TFrmCusInfo1.moveCategory?PCode=10019901&amp;moveTag=true"), page);
        TestApp.page("/forms/TFrmCusInfo1.moveCategory?PCode=10019901&moveTag=true", false);
        assertEquals("10019901", customer("R904").getString("ObjType_"));

        // A subcategory added under 10019901 gets code 100199010001, which is the parent code plus
        // 0001. It is later deleted by that code.
        TestApp.page("/forms/TFrmCusInfo1.appendCusObject?PCode=10019901", false);
        TestApp.page("/forms/TFrmCusInfo1.appendCusObject", false, "opera", "x", "name", "九号子类", "remark", "");
        page = TestApp.page("/forms/TFrmCusInfo1.moveCategory?PCode=10019901", false);
        assertTrue(page.contains("九号子类") && page.contains("TFrmCusInfo1.deleteCusObject?code=100199010001"), page);
        TestApp.page("/forms/TFrmCusInfo1.deleteCusObject?code=100199010001", false);
        assertTrue(message("/forms/TFrmCusInfo1.moveCategory").contains("分类100199010001删除成功！"));
    }

    @Test
    void excelImportSortsRowsAndExportListsCustomers() throws Exception {
        // The template's first header cell is the short name column.
        assertEquals("客户简称", TestApp.sheet("/forms/TFrmCusInfo1.importExcel?exportTemplate=true").getCell(0, 0).getContents());

        // Builds a three-column xls in memory with a header and three rows: one valid, one with
        // price level 1, and one reusing R901's short name.
        ByteArrayOutputStream xls = new ByteArrayOutputStream();
        WritableWorkbook book = Workbook.createWorkbook(xls);
        WritableSheet sheet = book.createSheet("s", 0);
        String[][] rows = { { "客户简称", "取价设置", "手机" }, { "九号导入店", "2", "13909090931" },
                { "九号批发店", "1", "13909090932" }, { "九号置顶店", "4", "13909090933" } };
        for (int r = 0; r < rows.length; r++)
            for (int c = 0; c < 3; c++)
                sheet.addCell(new Label(c, r, rows[r][c]));
        book.write();
        book.close();
        String page = TestApp.upload("/forms/TFrmCusInfo1.importExcel", "importFile", null, "true", "file1", "i9.xls",
                xls.toByteArray());
        // Each row gets its own result: the valid row is imported, level 1 is rejected as a wrong
        // price setting, and the existing name is refused.
        assertTrue(page.contains(",九号导入店]导入成功！"), page);
        assertTrue(page.contains("会员简称 九号批发店 取价设置有误"), page);
        assertTrue(page.contains("客户简称 九号置顶店 已存在，不允许重复建立！"), page);
        Sheet fail = TestApp.sheet("/forms/TFrmCusInfo1.resultExport?type=fail");
        // The failure sheet holds a header and one row, the price-level failure; the duplicate
        // name does not appear in it.
        assertEquals(2, fail.getRows());
        assertEquals("九号批发店", fail.getCell(0, 1).getContents());

        page = TestApp.page(list("search", "searchText", "R901"), false);
        int at = page.indexOf("exportKey=");
        // Reads the export key from the list page: the text after exportKey= (10 characters) up to
        // the next double quote.
        String key = page.substring(at + 10, page.indexOf('"', at));
        String path = "/forms/TFrmCusInfo1.export?service=TAppCusInfo1.Download&exportKey=" + key;
        // The exported sheet must contain R901's short name.
        assertTrue(TestApp.sheet(path).findCell("九号置顶店") != null);
    }

    @Test
    void memberMapListsCardsWithCoordinates() throws Exception {
        assertTrue(TestApp.page("/forms/TFrmCusInfo1.hotmap", false).contains("使用中会员数量："));
        String json = TestApp.page("/forms/TFrmCusInfo1.getPositionList", false);
        // The map data lists the seeded card with its longitude and latitude as strings.
        assertTrue(json.contains("\"result\":true")
                && json.contains("{\"code\":\"9909090901\",\"longitude\":\"108.919\",\"latitude\":\"34.230\""), json);
    }
}
