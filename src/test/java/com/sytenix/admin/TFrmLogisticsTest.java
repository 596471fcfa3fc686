/*
 * Drives the TFrmLogistics pages over HTTP as a browser does, posting forms through TestApp.page
 * and reading the returned HTML. Stored results are checked through the TAppLogistics service
 * called locally with the shared handle. Codes and names start with i15 so that searches can
 * filter to them, and one supplier row is inserted before all tests. The tests cover listing and
 * append checks, appending from a supplier, modify and delete, the waybill settings form, sender
 * addresses, and the picker that links each carrier to a target read from the user's buffer.
 */
package com.sytenix.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sytenix.TestApp;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.SpringBean;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.other.MemoryBuffer;
import site.diteng.common.admin.services.SvrCorpLoginsics;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.sign.LogisticsServicesConfig;

class TFrmLogisticsTest {

    @BeforeAll
    static void start() throws Exception {
        TestApp.start();
        // insert ignore keeps an existing row, so a database left from an earlier start does not
        // fail on the key.
        TestApp.sql("insert ignore into supinfo (CorpNo_, Code_, ShortName_, Name_, Mobile_)"
                + " values ('911001', 'I15S01', 'i15快运', 'i15快运有限公司', '13915000001')");
    }

    /**
     * Posts the append form with opera=save, leaving Remark_ and It_ empty.
     */
    private static String append(String code, String name) throws Exception {
        return TestApp.page("/forms/TFrmLogistics.append", false, "opera", "save", "FastCode_", code, "Name_", name,
                "Tel_", "95315", "Remark_", "", "It_", "");
    }

    /**
     * Reads one carrier by FastCode_; the call fails when no such code exists.
     */
    private static ServiceSign carrier(String code) {
        return LogisticsServicesConfig.TAppLogistics.Search_Logistics.callLocal(TestApp.HANDLE, DataRow.of("FastCode_", code));
    }

    @Test
    void listShowsAddedCarriersAndAppendRefusesDuplicates() throws Exception {
        append("I15A", "i15甲快递");
        append("I15B", "i15乙快递");
        // The search by name i15 lists both carriers, and the page also shows the save message of
        // the last append.
        String page = TestApp.page("/forms/TFrmLogistics", false, "Name_", "i15", "FastCode_", "", "Level_", "0", "submit", "search");
        assertTrue(page.contains("物流公司【i15乙快递】保存成功！") && page.contains("i15甲快递"), page);
        assertTrue(page.contains("TFrmLogistics.modify?fastCode=I15A"), page);
        page = TestApp.page("/forms/TFrmLogistics", false, "Name_", "i15无此", "FastCode_", "", "Level_", "", "submit", "search");
        assertTrue(page.contains("您当前还未设有任何物流公司") && !page.contains("i15甲快递"), page);

        // A duplicate code, a duplicate name and an empty code are each refused with their own
        // message.
        assertTrue(append("I15A", "i15丙快递").contains("物流公司编号 I15A 已经存在！"));
        assertTrue(append("I15C", "i15甲快递").contains("物流公司名称 i15甲快递 已经存在！"));
        assertTrue(append("", "i15丁快递").contains("公司编号不允许为空！"));
    }

    @Test
    void appendFromSupplierSavesAPlatformCarrier() throws Exception {
        // Opening append with a supplier code fills the name from the supplier's ShortName_ and
        // marks it a platform carrier; after saving, the carrier reads back with Level_ 2.
        String page = TestApp.page("/forms/TFrmLogistics.append?code=I15S01", false);
        assertTrue(page.contains("value=\"i15快运\"") && page.contains("value=\"平台物流\""), page);
        TestApp.page("/forms/TFrmLogistics.append?code=I15S01", false, "opera", "save", "Name_", "i15快运", "Tel_",
                "13915000001", "Remark_", "", "It_", "");
        assertEquals(2, carrier("I15S01").dataOut().getInt("Level_"));
        // A supplier code with no supplier row is refused on the page.
        assertTrue(TestApp.page("/forms/TFrmLogistics.append?code=I15NONE", false).contains("供应商 I15NONE 不存在"));
    }

    @Test
    void modifySavesAndDeleteRemovesTheCarrier() throws Exception {
        append("I15M", "i15待改");
        String page = TestApp.page("/forms/TFrmLogistics.modify?fastCode=I15M", false);
        assertTrue(page.contains("value=\"i15待改\"") && page.contains("TFrmLogistics.delete?fastCode=I15M"), page);
        page = TestApp.page("/forms/TFrmLogistics.modify?fastCode=I15M", false, "opera", "save", "Name_", "i15已改",
                "Tel_", "95316", "Remark_", "改过", "It_", "7");
        assertTrue(page.contains("保存成功！"), page);
        DataSet row = carrier("I15M").dataOut();
        assertEquals("i15已改|改过|7", row.getString("Name_") + "|" + row.getString("Remark_") + "|" + row.getInt("It_"));
        // Saving with an empty name is refused.
        page = TestApp.page("/forms/TFrmLogistics.modify?fastCode=I15M", false, "opera", "save", "Name_", "");
        assertTrue(page.contains("公司名称不允许为空！"), page);

        TestApp.page("/forms/TFrmLogistics.delete?fastCode=I15M", false);
        // After delete, the lookup of I15M fails.
        assertTrue(carrier("I15M").isFail());
    }

    @Test
    void logisticsSavesTheWaybillSettingsAndChecksTheArea() throws Exception {
        append("I15L", "i15面单");
        String[] form = {"opera", "save", "FastCode", "I15L", "LogisticsCode_", "YTO", "UserName_", "张三", "Mobile_",
                "13900000015", "Area1_", "广东省", "Area2_", "深圳市", "Area3_", "请选择", "Address_", "科技园1号", "TemplateUrl_",
                "http://127.0.0.1/template/YTO", "Status_", "true", "Default_", "true", "Packaging_", "true"};
        String page = TestApp.page("/forms/TFrmLogistics.logistics?fastCode=I15L", false, form);
        assertTrue(page.contains("县区信息不允许为空！"), page);
        // form[15] is the Area3_ value. 请选择 was refused as an empty county, so 南山区 takes its place
        // for the second post.
        form[15] = "南山区";
        TestApp.page("/forms/TFrmLogistics.logistics?fastCode=I15L", false, form);
        // A fresh GET shows the save message and the stored values.
        page = TestApp.page("/forms/TFrmLogistics.logistics?fastCode=I15L", false);
        assertTrue(page.contains("保存成功！") && page.contains("value=\"YTO\"") && page.contains("value=\"南山区\""), page);
        DataSet row = LogisticsServicesConfig.TAppLogistics.logisticsDownload.callLocal(TestApp.HANDLE,
                DataRow.of("FastCode_", "I15L")).dataOut();
        // Status_ and Default_ posted as true are stored as 1.
        assertEquals("1|1|true", row.getInt("Status_") + "|" + row.getInt("Default_") + "|" + row.getBoolean("Packaging_"));
    }

    @Test
    void senderAddressesAreAddedModifiedAndDeleted() throws Exception {
        // Clears the code that the address pages keep in the user's form buffer, so that
        // modifyDepart without a code parameter is refused.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, TestApp.HANDLE.getUserCode(),
                "TFrmLogistics.searchDepart")) {
            buff.setValue("code", "");
        }
        assertTrue(TestApp.page("/forms/TFrmLogistics.modifyDepart", false).contains("调用错误，地址代码不允许为空！"));
        TestApp.page("/forms/TFrmLogistics.appendDepart", false, "opera", "save", "depart_", "广东省深圳市南山区", "detail_",
                "i15科技园1号", "lonlat_", "", "name_", "i15张三", "phone_", "13900000015");
        TestApp.page("/forms/TFrmLogistics.appendDepart", false, "opera", "save", "depart_", "浙江省杭州市西湖区", "detail_",
                "i15文三路2号", "lonlat_", "", "name_", "i15李四", "phone_", "13900000016");
        String page = TestApp.page("/forms/TFrmLogistics.searchDepart", false);
        assertTrue(page.contains("广东省深圳市南山区i15科技园1号") && page.contains("i15李四"), page);

        String code = "";
        // The loop keeps the code_ of the i15李四 row, and code stays empty when no row matches.
        for (DataRow row : SpringBean.get(SvrCorpLoginsics.class).downloadDepart(TestApp.HANDLE, DataRow.of()).records())
            code = "i15李四".equals(row.getString("name_")) ? row.getString("code_") : code;
        TestApp.page("/forms/TFrmLogistics.modifyDepart?code=" + code, false, "opera", "save", "code_", code, "depart_",
                "浙江省杭州市滨江区", "detail_", "i15江南大道3号", "lonlat_", "", "name_", "i15李四", "phone_", "13900000017");
        page = TestApp.page("/forms/TFrmLogistics.modifyDepart?code=" + code, false);
        assertTrue(page.contains("保存成功") && page.contains("value=\"i15江南大道3号\""), page);

        // After deleteDepart, the list page shows the delete message and modifyDepart reports that
        // the code no longer exists.
        TestApp.page("/forms/TFrmLogistics.deleteDepart?code=" + code, false);
        assertTrue(TestApp.page("/forms/TFrmLogistics.searchDepart", false).contains("删除成功"));
        assertTrue(TestApp.page("/forms/TFrmLogistics.modifyDepart?code=" + code, false).contains("地址代码 " + code + " 不存在"));
    }

    @Test
    void pickerLinksEachCarrierToTheBufferedTarget() throws Exception {
        append("I15P", "i15选我");
        // The picker takes its title and target page from the user's SelectLogistics buffer. Each
        // listed carrier links to that target with logistics set to its URL-encoded name.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, TestApp.HANDLE.getUserCode(), "SelectLogistics")) {
            buff.setValue("selectTitle", "选择物流公司");
            buff.setValue("selectTarget", "FrmI15Order");
        }
        String page = TestApp.page("/forms/SelectLogistics", false, "Name_", "i15选我", "submit", "search");
        assertTrue(page.contains("选择物流公司"), page);
        assertTrue(page.contains("FrmI15Order?logistics=" + URLEncoder.encode("i15选我", StandardCharsets.UTF_8)), page);
    }
}
