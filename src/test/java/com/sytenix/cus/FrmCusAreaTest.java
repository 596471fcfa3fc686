package com.sytenix.cus;

import static com.sytenix.TestApp.location;
import static com.sytenix.TestApp.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sytenix.TestApp;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.client.ServiceSign;
import site.diteng.common.sign.CrmServices;
import site.diteng.common.sign.PdmServices;

class FrmCusAreaTest {

    @BeforeAll
    static void start() throws Exception {
        TestApp.start();
        TestApp.sql("insert ignore into cusinfo (CorpNo_, Code_, ShortName_, Name_, SalesArea_, CusAreaControl_, Address_)"
                + " values ('911001','10A01','专卖甲','专卖甲公司','广东/深圳',1,'深圳南山'),('911001','10A02','专卖乙','专卖乙公司','广东/广州',2,''),"
                + "('911001','10A03','专卖丙','专卖丙公司','',0,''),('911001','10A04','专卖丁','专卖丁公司','',1,''),"
                + "('911001','10A05','专卖戊','专卖戊公司','',2,''),('911001','10A06','专卖己','专卖己公司','',0,''),"
                + "('911001','10A07','专卖庚','专卖庚公司','',0,'')");
        TestApp.sql("insert into CusSales (CorpNo_, CusCode_, SalesCode_) select '911001', Code_, '91100101' from cusinfo"
                + " where CorpNo_='911001' and Code_ like '10A0%'");
        TestApp.sql("insert ignore into objtype (CorpNo_, Code_, Name_) values ('911001','1001','客户'),('911001','10011099','区域十')");
        TestApp.sql("update cusinfo set ObjType_='10011099' where CorpNo_='911001' and Code_='10A01'");
        TestApp.sql("insert ignore into PartInfo (CorpNo_, Code_, Desc_, Spec_, Unit_, Brand_, Class1_) values"
                + " ('911001','10P01','十螺丝','M6','个','十牌','五金'),('911001','10P02','十螺母','M8','个','十牌','五金'),"
                + "('911001','10P03','十扳手','','把','十牌','工具')");
        TestApp.sql("insert ignore into OrdH (CorpNo_, TBNo_, TBDate_, CusCode_, CusOrdNo_, Final_) values"
                + " ('911001','OD10A01',curdate(),'10A02','PO10',1),('911001','OD10A02',curdate(),'10A02','PO11',0)");
        TestApp.sql("insert into OrdB (CorpNo_, TBNo_, It_, PartCode_) values ('911001','OD10A01',1,'10P01'),"
                + "('911001','OD10A01',2,'10P02'),('911001','OD10A02',1,'10P03')");
        TestApp.sql("insert ignore into TranB2H (CorpNo_, TBNo_, TBDate_, CusCode_, Final_) values ('911001','AG10A01',curdate(),'10A02',1)");
        TestApp.sql("insert into TranB2B (CorpNo_, TBNo_, It_, PartCode_) values ('911001','AG10A01',1,'10P03')");
    }

    private static String list(String... form) throws Exception {
        return TestApp.page("/forms/TFrmCusArea", false, form);
    }

    @Test
    void listShowsCategoriesAreasPhoneCardsAndExport() throws Exception {
        String page = list("submit", "search", "SearchText_", "", "objType", "1001", "SalesArea_", "");
        assertTrue(page.contains("href=\"TFrmCusArea?objType=10011099\"") && page.contains("区域十"), page);
        page = list("submit", "search", "objType", "10011099");
        assertTrue(page.contains("value=\"10A01\"") && page.contains("黑名单控制") && page.contains("深圳南山"), page);
        assertTrue(page.contains("TFrmCusArea?objType=1001\">返回上级") && !page.contains("10A02"), page);
        page = list("submit", "search", "objType", "", "SalesArea_", "广东/广州");
        assertTrue(page.contains("value=\"10A02\"") && page.contains("<option value=\"广东/深圳\">"), page);
        assertFalse(page.contains("value=\"10A01\""), page);
        String phone = TestApp.page("/forms/TFrmCusArea", true);
        assertTrue(phone.contains("class=\"chunk\"") && phone.contains("TFrmCusArea.detail?cusCode=10A02"), phone);
        String export = phone.replaceAll("(?s).*href=\"(TFrmCusArea\\.export[^\"]*)\".*", "$1").replace("&amp;", "&");
        assertTrue(TestApp.page("/forms/" + export, false).contains("1\u00000\u0000A\u00000\u00002"), export);
    }

    @Test
    void moveCategoryAppendsAndDeletesCategoriesFromTheAreaList() throws Exception {
        String page = TestApp.page("/forms/TFrmCusArea.moveCategory", false, "PCode", "1001", "categoryTag", "cusArea",
                "checkBoxName", "10A03");
        assertTrue(page.contains("TFrmCusArea.moveCategory?PCode=10011099&amp;moveTag=true"), page);
        assertEquals("TFrmCusArea", location("/forms/TFrmCusArea.moveCategory?PCode=10011099&moveTag=true", false));
        assertEquals("10011099", value("select ObjType_ from cusinfo where CorpNo_='911001' and Code_='10A03'"));

        TestApp.page("/forms/TFrmCusArea.appendCusObject?PCode=10011099", false);
        TestApp.page("/forms/TFrmCusArea.appendCusObject", false, "opera", "append", "name", "十区南", "remark", "");
        String code = value("select Code_ from objtype where CorpNo_='911001' and Name_='十区南'");
        assertTrue(code.startsWith("10011099"), code);
        TestApp.page("/forms/TFrmCusArea.deleteCusObject?code=" + code, false);
        ServiceSign svr = PdmServices.TAppObjType.GetTypeList.callLocal(TestApp.HANDLE, DataRow.of("PCode_", "10011099"));
        assertFalse(svr.dataOut().locate("Code_", code));
    }

    @Test
    void detailAndSetCusAreaSaveTheCustomersAreaAndControl() throws Exception {
        assertTrue(TestApp.page("/forms/TFrmCusArea.detail?cusCode=", false).contains("客户代码不允许为空"));
        assertTrue(TestApp.page("/forms/TFrmCusArea.detail?cusCode=10ANONE", false).contains("未找到此客户 10ANONE 的相关信息！"));
        String page = TestApp.page("/forms/TFrmCusArea.detail?cusCode=10A06", false);
        assertTrue(page.contains("专卖己公司") && page.contains("TFrmCusArea.setCusArea?cusCode=10A06"), page);
        TestApp.page("/forms/TFrmCusArea.setCusArea", false, "opera", "modify", "SalesArea_", "浙江/杭州", "CusAreaControl_", "2");
        page = TestApp.page("/forms/TFrmCusArea.setCusArea", false);
        assertTrue(page.contains("销售区域设置成功") && page.contains("value=\"浙江/杭州\""), page);
        assertEquals("2", value("select CusAreaControl_ from cusinfo where CorpNo_='911001' and Code_='10A06'"));
    }

    @Test
    void blackAndWhiteListsAreAddedListedAndDeleted() throws Exception {
        TestApp.page("/forms/TFrmCusArea.detail?cusCode=10A01", false);
        String page = TestApp.page("/forms/TFrmCusArea.registerList?registerType=black", false, "submit", "search",
                "SearchText_", "十", "Stock_", "");
        assertTrue(page.contains("登记黑名单") && page.contains("value=\"10P02\""), page);
        TestApp.page("/forms/TFrmCusArea.appendList", false, "opera", "register");
        assertTrue(TestApp.page("/forms/TFrmCusArea.registerList", false).contains("请选择需要加入的商品"));
        TestApp.page("/forms/TFrmCusArea.appendList", false, "checkBoxName", "10P01", "checkBoxName", "10P02");
        assertTrue(TestApp.page("/forms/TFrmCusArea.registerList", false).contains("黑名单设置成功"));
        TestApp.page("/forms/TFrmCusArea.registerList?registerType=white", false);
        TestApp.page("/forms/TFrmCusArea.appendList", false, "checkBoxName", "10P03");

        page = TestApp.page("/forms/TFrmCusArea.setBlackWhiteList", false, "submit", "search", "SearchText_", "");
        assertTrue(page.contains("value=\"10P03\"/></td><td>1</td><td>白名单控制"), page);
        assertTrue(page.contains("value=\"10P01\"") && page.contains("黑名单控制"), page);
        TestApp.page("/forms/TFrmCusArea.deleteList", false, "opera", "delete");
        assertTrue(TestApp.page("/forms/TFrmCusArea.setBlackWhiteList", false).contains("请选择需要删除的商品"));
        TestApp.page("/forms/TFrmCusArea.deleteList", false, "opera", "delete", "checkBoxName", "10P02");
        page = TestApp.page("/forms/TFrmCusArea.setBlackWhiteList", false);
        assertTrue(page.contains("删除成功！") && !page.contains("value=\"10P02\""), page);
    }

    @Test
    void salesAndReturnHistoryBecomeWhiteAndBlackList() throws Exception {
        TestApp.page("/forms/TFrmCusArea.detail?cusCode=10A02", false);
        String page = TestApp.page("/forms/TFrmCusArea.sellReturnHistoryList?history=sell", false, "submit", "search",
                "SearchText_", "", "CusOrdNo_", "", "TBNo_", "");
        assertTrue(page.contains("value=\"10P01\"") && page.contains("value=\"10P02\""), page);
        assertFalse(page.contains("value=\"10P03\""), page);
        TestApp.page("/forms/TFrmCusArea.saveAreaByCus", false, "opera", "register");
        assertTrue(TestApp.page("/forms/TFrmCusArea.sellReturnHistoryList", false).contains("请选择需要设置的商品"));
        TestApp.page("/forms/TFrmCusArea.saveAreaByCus", false, "checkBoxName", "10P01");
        assertTrue(TestApp.page("/forms/TFrmCusArea.sellReturnHistoryList", false).contains("商品白名单专卖设置完成"));

        page = TestApp.page("/forms/TFrmCusArea.sellReturnHistoryList?history=return", false);
        assertTrue(page.contains("退货历史") && page.contains("value=\"10P03\"") && !page.contains("value=\"10P01\""), page);
        TestApp.page("/forms/TFrmCusArea.saveAreaByCus", false, "checkBoxName", "10P03");
        String rows = "select group_concat(concat(PartCode_,'=',Control_,'@',AreaCode_) order by PartCode_) from PartAreaD"
                + " where CorpNo_='911001' and CusCode_='10A02'";
        assertEquals("10P01=1@广东/广州,10P03=0@广东/广州", value(rows));
    }

    @Test
    void partMonopolyTestFollowsTheCustomersControl() throws Exception {
        TestApp.sql("insert into PartAreaD (CorpNo_, CusCode_, PartCode_, Control_) values ('911001','10A04','10P01',0),"
                + "('911001','10A05','10P03',1)");
        TestApp.page("/forms/TFrmCusArea.detail?cusCode=10A04", false);
        String path = "/forms/TFrmCusArea.partMonopolyTest";
        assertTrue(TestApp.page(path, false, "opera", "validate", "PartCode_", "").contains("商品编号不允许为空"));
        assertTrue(TestApp.page(path, false, "opera", "validate", "PartCode_", "10P01").contains("10P01 对此客户 专卖丁 的专卖设置为：禁止销售"));
        assertTrue(TestApp.page(path, false, "opera", "validate", "PartCode_", "10P02").contains("允许销售"));
        TestApp.page(path + "?cusCode=10A05", false);
        assertTrue(TestApp.page(path, false, "opera", "validate", "PartCode_", "10P03").contains("允许销售"));
        assertTrue(TestApp.page(path, false, "opera", "validate", "PartCode_", "10P02").contains("禁止销售"));

        ServiceSign svr = CrmServices.TAppCusInfo.GetAreaSale.callLocal(TestApp.HANDLE,
                DataRow.of("CusCode_", "10ANONE", "PartCode_", "10P01"));
        assertTrue(svr.isFail() && svr.message().contains("10ANONE"), svr.message());
        svr = CrmServices.TAppCusInfo.GetAreaSale.callLocal(TestApp.HANDLE, DataRow.of("CusCode_", "10A03", "PartCode_", "10PNONE"));
        assertFalse(svr.dataOut().head().getBoolean("AreaControl_"));
    }

    @Test
    void batchAreaAndSalesmanChangesApplyToTheTickedCustomers() throws Exception {
        TestApp.page("/forms/TFrmCusArea.setAllPartMonopoly", false, "x", "");
        assertTrue(list().contains("请您先选择您需要修改专卖设置的客户！"));
        TestApp.page("/forms/TFrmCusArea.setAllPartMonopoly", false, "checkBoxName", "10A06", "checkBoxName", "10A07");
        TestApp.page("/forms/TFrmCusArea.setAllPartMonopoly", false, "opera", "update", "SalesArea_", "华北/北京", "CusAreaControl_", "1");
        assertTrue(list().contains("批次商品专卖设置已完成！"));
        assertEquals("华北/北京=1,华北/北京=1", value("select group_concat(concat(SalesArea_,'=',CusAreaControl_)) from cusinfo"
                + " where CorpNo_='911001' and Code_ in ('10A06','10A07')"));

        TestApp.page("/forms/TFrmCusArea.updateSales", false, "x", "");
        assertTrue(list().contains("请您先选择您需要修改主责业务的客户！"));
        TestApp.page("/forms/TFrmCusArea.updateSales", false, "checkBoxName", "10A07");
        TestApp.page("/forms/TFrmCusArea.updateSales", false, "opera", "update", "OPSelect", "2", "SalesCode_", "91100109");
        assertTrue(list().contains("责任业务变更成功"));
        TestApp.page("/forms/TFrmCusArea.updateSales", false, "opera", "update", "OPSelect", "3", "SalesCode_", "91100101");
        assertEquals("91100109", value("select group_concat(SalesCode_) from CusSales where CorpNo_='911001' and CusCode_='10A07'"));
        assertEquals("91100109", value("select SalesCode_ from cusinfo where CorpNo_='911001' and Code_='10A07'"));
    }

    @Test
    void areaPickersListTheLevelsAndSearchPaths() throws Exception {
        TestApp.sql("insert into SalesArea (BrandCorpNo_, Area1_, Area2_, Area3_) values ('000000','十省','十市','十区'),"
                + "('000000','十省','十市','九区'),('911001','十省','八市',''),('922999','十省','外市','')");
        ServiceSign svr = new ServiceSign("TAppCusArea.Download_Area").callLocal(TestApp.HANDLE, DataRow.of("Area1_", "十省"));
        assertEquals("十市,八市", String.join(",", svr.dataOut().records().stream().map(r -> r.getString("Area2_")).toList()));
        svr = new ServiceSign("TAppCusArea.Download_Area").callLocal(TestApp.HANDLE, DataRow.of("Area1_", "十省", "Area2_", "十市"));
        assertEquals(2, svr.dataOut().size());
        svr = new ServiceSign("TAppCusArea.searchArea").callLocal(TestApp.HANDLE, DataRow.of("SearchText_", "八市"));
        assertEquals("十省/八市/*", svr.dataOut().getString("Area_"));
    }
}
