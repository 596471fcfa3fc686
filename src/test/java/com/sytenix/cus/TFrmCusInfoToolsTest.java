/*
 * Drives the customer-archive form end to end over HTTP pages, uploads and direct SQL against corp
 * 911001's seeded customers 6T01, 6T02 and 6T03. Each test performs an action, then reads the
 * result back from a later page's message element, from database rows, or from Excel sheets. Many
 * calls leave out the customer code or card number. Those calls depend on the form still holding
 * the value from the previous call in the same test, so the order of steps inside a test matters.
 * All tests share the rows seeded once in start, and some tests add rows of their own.
 */
package com.sytenix.cus;

import static com.sytenix.TestApp.upload;
import static com.sytenix.TestApp.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sytenix.TestApp;

import jxl.Sheet;
import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

/** The customer archive's tools: brands, access application, import/export, map, logo, attachments, sync, binding, options, channels, group card. */
class TFrmCusInfoToolsTest {

    /**
     * Seeds three customers that differ on purpose. 6T01 has a mobile, an address, coordinates and
     * link card 6TCARD. 6T02 has only a mobile, and 6T03 has neither. All three are given to
     * salesperson 91100101. INSERT IGNORE skips rows whose keys already exist, so a second run
     * does not fail here.
     */
    @BeforeAll
    static void start() throws Exception {
        TestApp.start();
        TestApp.sql("insert ignore into cusinfo (CorpNo_, Code_, ShortName_, Name_, Mobile_, Address_, Longitude_, Latitude_,"
                + " CardNo_) values ('911001', '6T01', '六测甲', '六测甲公司', '13966600001', '西安甲路', '108.95', '34.27', '6TCARD'),"
                + " ('911001', '6T02', '六测乙', '六测乙公司', '13966600002', '', '', '', ''),"
                + " ('911001', '6T03', '六测丙', '六测丙公司', '', '', '', '', '')");
        TestApp.sql("insert ignore into CusSales (CorpNo_, CusCode_, SalesCode_) values ('911001', '6T01', '91100101'),"
                + " ('911001', '6T02', '91100101'), ('911001', '6T03', '91100101')");
    }

    /**
     * Takes the text between id="message"> and the next '<' on the fetched page. It returns an
     * empty string when the page has no such element, which is what the last test relies on when
     * it asserts a non-empty message.
     */
    private static String message(String path) throws Exception {
        Matcher m = Pattern.compile("id=\"message\">([^<]*)<").matcher(TestApp.page(path, false));
        return m.find() ? m.group(1) : "";
    }

    /**
     * Card 6TCARD is linked to corp 960601 through a final SCMNetAccredit row. The CusShareBrand
     * counts below are therefore checked against 960601, not against customer 6T01.
     */
    @Test
    void brandsOfTheLinkCardAreGrantedClickByClick() throws Exception {
        TestApp.sql("insert ignore into SCMNetAccredit (CardNo_, SupCode_, CusCode_, Final_) values ('6TCARD', '911001', '960601', 1)");
        TestApp.sql("insert ignore into SCMSupBrand (CorpNo_, Brand_, It_) values ('911001', '六测品牌A', 61), ('911001', '六测品牌B', 62)");
        String page = TestApp.page("/forms/TFrmCusInfo.setShareBrand?cardNo=6TCARD", false);
        assertTrue(page.contains("value=\"六测品牌A\" id=") && page.contains("value=\"六测品牌B\" id="), page);
        assertTrue(page.contains("TFrmCusInfo_setShareBrand.js"), page);

        // Each save call answers with plain text rather than a page. A grant followed by a revoke
        // moves the share count from 0 to 1 and back to 0.
        String save = "/forms/TFrmCusInfo.saveBrandInfo";
        assertEquals("【六测品牌A】 授权成功！", TestApp.page(save, false, "brand", "六测品牌A", "accredit", "true"));
        // No card number is passed here, so the page must still hold 6TCARD from the earlier call
        // to show brand A as checked.
        assertTrue(TestApp.page("/forms/TFrmCusInfo.setShareBrand", false).contains("value=\"六测品牌A\" checked"));
        assertEquals("1", value("select count(*) from CusShareBrand where CorpNo_='911001' and CusCode_='960601'"));
        assertEquals("【六测品牌A】 已取消授权！", TestApp.page(save, false, "brand", "六测品牌A", "accredit", "false"));
        assertEquals("0", value("select count(*) from CusShareBrand where CorpNo_='911001' and CusCode_='960601'"));
        // An empty brand and an unknown brand are each refused with their own text. An unknown
        // card number is reported through the page message instead.
        assertEquals("品牌不允许为空！", TestApp.page(save, false, "brand", "", "accredit", "true"));
        assertEquals("品牌 六测无此 不存在", TestApp.page(save, false, "brand", "六测无此", "accredit", "true"));
        assertEquals("互联卡号 6TNONE 不存在", message("/forms/TFrmCusInfo.setShareBrand?cardNo=6TNONE"));
    }

    @Test
    void accessApplicationTakesImagesAndIsSubmittedOnce() throws Exception {
        // The submit link is present only until the application has been submitted, as checked
        // after updateApplyStatus below.
        assertTrue(TestApp.page("/forms/TFrmCusInfo.apply?code=6T01", false).contains("TFrmCusInfo.updateApplyStatus"));
        // An upload with an empty file name is refused. The next one, with id.jpg, stores a URL in
        // cus_apply, and that URL serves back the uploaded content.
        upload("/forms/TFrmCusInfo.uploadsImg", "file1", "", "");
        assertEquals("请选择需要上传的文件", message("/forms/TFrmCusInfo.apply"));
        upload("/forms/TFrmCusInfo.uploadsImg", "file1", "id.jpg", "六测证件");
        assertEquals("图片上传成功！", message("/forms/TFrmCusInfo.apply"));
        String url = value("select cus_id_file_ from cus_apply where apply_corp_='911001' and apply_cus_code_='6T01'");
        assertTrue(TestApp.page("/forms/TFrmCusInfo.apply", false).contains("<img src=\"" + url + "\">"), url);
        assertEquals("六测证件", TestApp.page("/forms/" + url, false));

        // Submitting sets apply_status_ to 1 and removes the submit link from the page.
        TestApp.page("/forms/TFrmCusInfo.updateApplyStatus", false);
        String page = TestApp.page("/forms/TFrmCusInfo.apply", false);
        assertTrue(page.contains("提交成功") && !page.contains("TFrmCusInfo.updateApplyStatus"), page);
        assertEquals("1", value("select apply_status_ from cus_apply where apply_cus_code_='6T01'"));

        // a corp of the customer's name whose user has the customer's mobile: already linked
        TestApp.sql("insert ignore into ourinfo (CorpNo_, ShortName_, Name_) values ('960602', '六测乙', '六测乙公司')");
        // Corp 960602 has 6T02's short name, and its user has 6T02's mobile 13966600002. Together
        // these make the apply step report the customer as already linked, under the corp's full
        // name.
        TestApp.sql("insert ignore into s_userinfo (CorpNo_, Code_, Name_, Mobile_) values ('960602', '96060201', '乙老板', '13966600002')");
        TestApp.page("/forms/TFrmCusInfo.apply?code=6T02", false);
        assertEquals("六测乙公司 该客户已接入", message("/forms/TFrmCusInfo.modify?code=6T02"));
    }

    @Test
    void importFromExcelSortsRowsAndExportsTheResultsAndTheList() throws Exception {
        // The template export is read as an XLS workbook; its first header cell, column 0 row 0,
        // is the customer short name.
        Sheet template = Workbook.getWorkbook(new ByteArrayInputStream(TestApp.post("/forms/TFrmCusInfo.importExcel",
                "exportTemplate", null, "true"))).getSheet(0);
        assertEquals("客户简称", template.getCell(0, 0).getContents());
        assertEquals("请先选择需要导入的文件！", Pattern.compile("id=\"message\">([^<]*)<")
                .matcher(upload("/forms/TFrmCusInfo.importExcel", "importFile", null, "true")).results().findFirst().get().group(1));

        // Builds a sheet of a header and three data rows. Row 1 should import. Row 2 uses price
        // setting 4, which the import refuses as member price. Row 3 repeats row 1's short name
        // and is refused as a duplicate.
        ByteArrayOutputStream xls = new ByteArrayOutputStream();
        WritableWorkbook book = Workbook.createWorkbook(xls);
        WritableSheet sheet = book.createSheet("s", 0);
        String[][] rows = { { "客户简称", "取价设置", "主责业务" }, { "六测导入甲", "1", "管理员" }, { "六测会员价", "4", "" },
                { "六测导入甲", "1", "" } };
        for (int r = 0; r < rows.length; r++)
            for (int c = 0; c < 3; c++)
                sheet.addCell(new Label(c, r, rows[r][c]));
        book.write();
        book.close();
        // The expected result text begins with a comma before the imported name, which is how the
        // success line lists it.
        String page = upload("/forms/TFrmCusInfo.importExcel", "importFile", null, "true", "objType", null, "",
                "file1", "cus.xls", xls.toByteArray());
        assertTrue(page.contains(",六测导入甲]导入成功！") && page.contains("客户简称 六测会员价，取价不允许为会员价")
                && page.contains("六测导入甲 已存在，不允许重复建立！"), page);
        // The fail export has a header row and one data row, holding only the member-price
        // customer.
        Sheet fail = TestApp.sheet("/forms/TFrmCusInfo.resultExport?type=fail");
        assertEquals(2, fail.getRows());
        assertEquals("六测会员价", fail.getCell(0, 1).getContents());

        // The search for 6T0 puts an exportKey on the list page. That key then selects the same
        // list for the TAppCusInfo.Download export, which must contain both 6T01's and 6T03's full
        // names.
        Matcher key = Pattern.compile("exportKey=(\\w+)").matcher(TestApp.page("/forms/TFrmCusInfo?submit=1&searchText=6T0", false));
        assertTrue(key.find());
        Sheet list = TestApp.sheet("/forms/TFrmCusInfo.export?service=TAppCusInfo.Download&exportKey=" + key.group(1));
        assertTrue(list.findCell("六测甲公司") != null && list.findCell("六测丙公司") != null);
    }

    @Test
    void mapCountsAndListsTheCustomersWithCoordinates() throws Exception {
        // The pattern needs the count to start with a digit 1 to 9, so a count of 0 fails.
        assertTrue(TestApp.page("/forms/TFrmCusInfo.hotmap", false).matches("(?s).*使用中客户数量：[1-9].*"));
        String json = TestApp.page("/forms/TFrmCusInfo.getPositionList", false);
        // 6T01 appears with its seeded coordinates. 6T02 is left out, since its longitude and
        // latitude are empty strings.
        assertTrue(json.contains("\"code\":\"6T01\",\"longitude\":\"108.95\",\"latitude\":\"34.27\"") && !json.contains("6T02"), json);
    }

    @Test
    void logoIsUploadedReplacedAndDeleted() throws Exception {
        assertEquals("客户编号不允许为空", message("/forms/TFrmCusInfo.cusLogoImg?code="));
        TestApp.page("/forms/TFrmCusInfo.cusLogoImg?code=6T01", false);
        // Two uploads under field file3 for the same customer. The second one replaces the first:
        // the page then shows exactly one fileId (find succeeds once and then fails), and oss_link
        // keeps name b.jpg.
        upload("/forms/TFrmCusInfo.uploadsCusLogoImg", "cusCode", null, "6T01", "file3", "a.jpg", "logo1");
        upload("/forms/TFrmCusInfo.uploadsCusLogoImg", "cusCode", null, "6T01", "file3", "b.jpg", "logo2");
        String page = TestApp.page("/forms/TFrmCusInfo.cusLogoImg?code=6T01", false);
        Matcher id = Pattern.compile("fileId=(\\w+)").matcher(page);
        assertTrue(page.contains("图片上传成功！") && id.find() && !id.find(), page);
        assertEquals("b.jpg", value("select name_ from oss_link where code_='6T01' and key2_='logoImage'"));
        // An empty upload is refused with a message that asks for a .jpg file.
        upload("/forms/TFrmCusInfo.uploadsCusLogoImg", "cusCode", null, "6T01", "file3", "", "");
        assertEquals("请先选择需要上传的图片，并且后缀为.jpg！", message("/forms/TFrmCusInfo.cusLogoImg"));

        // The delete request takes the file id from oss_link. Afterwards no logoImage row remains
        // for 6T01.
        String fileId = value("select file_id_ from oss_link where code_='6T01' and key2_='logoImage'");
        TestApp.page("/forms/TFrmCusInfo.deleteCusImg?cusCode=6T01&fileId=" + fileId, false);
        assertEquals("该图片已删除！", message("/forms/TFrmCusInfo.cusLogoImg?code=6T01"));
        assertEquals("0", value("select count(*) from oss_link where code_='6T01' and key2_='logoImage'"));
    }

    @Test
    void attachmentsAreListedDownloadedAndDeleted() throws Exception {
        assertEquals("客户代码不允许为空", message("/forms/TFrmCusInfo.cusUploadFile?cusCode="));
        // A logo is uploaded first so the check below can show that the attachment list leaves it
        // out and does not delete it.
        upload("/forms/TFrmCusInfo.uploadsCusLogoImg", "cusCode", null, "6T02", "file3", "logo.jpg", "logo");
        TestApp.page("/forms/TFrmCusInfo.cusUploadFile?cusCode=6T02", false);
        upload("/forms/TFrmCusInfo.uploadFile", "cusCode", null, "6T02", "file4", "", "");
        assertEquals("请先选择需要上传的附件！", message("/forms/TFrmCusInfo.cusUploadFile"));
        // Two files go in one request under the same field name, and both appear in the list.
        upload("/forms/TFrmCusInfo.uploadFile", "cusCode", null, "6T02", "file4", "合同.txt", "六测附件内容", "file4", "b.txt", "b");
        String page = TestApp.page("/forms/TFrmCusInfo.cusUploadFile", false);
        assertTrue(page.contains("附件上传成功！") && page.contains(">合同.txt</a>") && page.contains(">b.txt</a>"), page);
        // the logo is left out of the list, and kept
        assertTrue(!page.contains("logo.jpg") && "1".equals(value("select count(*) from oss_link where code_='6T02'"
                + " and key2_='logoImage'")), page);

        String fileId = value("select file_id_ from oss_link where code_='6T02' and name_='合同.txt'");
        // The download returns content only when cusCode matches the owner of the file id. For
        // 6T01 the same id yields an empty body.
        assertEquals("六测附件内容", TestApp.page("/forms/TFrmCusInfo.downloadFile?fileName=a&cusCode=6T02&fileId=" + fileId, false));
        assertEquals("", TestApp.page("/forms/TFrmCusInfo.downloadFile?fileName=a&cusCode=6T01&fileId=" + fileId, false));
        // The delete message echoes the fileName parameter x.txt, not the stored name. Only 合同.txt
        // is removed, and b.txt stays.
        TestApp.page("/forms/TFrmCusInfo.deleteFile?fileName=x.txt&cusCode=6T02&fileId=" + fileId, false);
        page = TestApp.page("/forms/TFrmCusInfo.cusUploadFile", false);
        assertTrue(page.contains("x.txt已删除！") && !page.contains(">合同.txt</a>") && page.contains(">b.txt</a>"), page);
    }

    @Test
    void syncSendsTheTickedCustomersInBatchesToTheCloudWarehouse() throws Exception {
        // Builds 12 customers, 6S01 to 6S12, and a flat form of 26 entries. For i from 1 to 12,
        // slots 2i-2 and 2i-1 hold the field name checkBoxName and "code=true", so i=12 fills
        // slots 22 and 23. Slots 24 and 25 name the target corp 960609.
        StringBuilder values = new StringBuilder();
        String[] form = new String[26];
        for (int i = 1; i <= 12; i++) {
            values.append(i > 1 ? "," : "").append(String.format("('911001', '6S%02d', '六测同步%d')", i, i));
            form[2 * i - 2] = "checkBoxName";
            form[2 * i - 1] = String.format("6S%02d=true", i);
        }
        TestApp.sql("insert ignore into cusinfo (CorpNo_, Code_, ShortName_) values " + values);
        form[24] = "csmCorpNo";
        form[25] = "960609";
        TestApp.page("/forms/TFrmCusInfo.syncToCSM", false, form);
        assertEquals("同步队列发送成功！", message("/forms/TFrmCusInfo"));
        // All 12 ticked customers must reach csm_cusinfo for corp 960609 with FromCorp_ 911001.
        // The check of 6S12's name confirms that the last one arrived with its data.
        assertEquals("12", value("select count(*) from csm_cusinfo where CorpNo_='960609' and FromCorp_='911001'"));
        assertEquals("六测同步12", value("select ShortName_ from csm_cusinfo where CorpNo_='960609' and Code_='6S12'"));
    }

    @Test
    void bindingNeedsTheMobileOfAUser() throws Exception {
        // Corp 960603's user 96060301 carries mobile 13966600003. Binding 6T03 by that mobile
        // writes a t_owner_info row under corp 911001.
        TestApp.sql("insert ignore into s_userinfo (CorpNo_, Code_, Name_, Mobile_) values ('960603', '96060301', '丙老板', '13966600003')");
        TestApp.page("/forms/TFrmCusInfo.bindCusUser?code=6T03&mobile=13966600003", false);
        assertEquals("客户成功绑定到用户 96060301", message("/forms/TFrmCusInfo.modify?code=6T03"));
        assertEquals("6T03", value("select cus_code_ from t_owner_info where corp_no_='911001' and owner_user_code_='96060301'"));
        // An empty mobile and a mobile that belongs to no user are refused with different
        // messages.
        TestApp.page("/forms/TFrmCusInfo.bindCusUser?code=6T03&mobile=", false);
        assertEquals("客户手机号不能为空", message("/forms/TFrmCusInfo.modify?code=6T03"));
        TestApp.page("/forms/TFrmCusInfo.bindCusUser?code=6T03&mobile=13966600099", false);
        assertTrue(message("/forms/TFrmCusInfo.modify?code=6T03").startsWith("13966600099 客户手机号还没有创建用户"));
    }

    @Test
    void optionsAreListedWithDefaultsAndChangedOneByOne() throws Exception {
        // Before any change, the print-price option shows 是, and the credit-limit option is listed
        // too.
        String page = TestApp.page("/forms/TFrmCusInfo.ownerDetail?objCode=6T01", false);
        assertTrue(page.contains("出货单打印单价</td><td align=\"center\">是") && page.contains("允许超出信用额度下单"), page);
        assertTrue(TestApp.page("/forms/TFrmCusInfo.ownerModify?obj_code_=6T01&code_=CusPrintPrice", false)
                .contains("<select name=\"value_\""));
        // Posting value_ 0 with opera=ownerModify saves the option, after which the detail page
        // shows 否. The plain GET before this only renders the select.
        TestApp.page("/forms/TFrmCusInfo.ownerModify", false, "obj_code_", "6T01", "code_", "CusPrintPrice", "value_", "0",
                "opera", "ownerModify");
        page = TestApp.page("/forms/TFrmCusInfo.ownerDetail?objCode=6T01", false);
        assertTrue(page.contains("出货单打印单价</td><td align=\"center\">否"), page);
        assertEquals("参数 x 不存在", message("/forms/TFrmCusInfo.ownerModify?obj_code_=6T01&code_=x"));
    }

    @Test
    void channelSuppliersAreAddedSetAndCancelled() throws Exception {
        // Only suppliers of SupType_ 1, 6TS1 and 6TS2, are offered as channels; 6TS3 of type 0 is
        // not. Each checkbox value joins the customer code and the supplier code with backticks.
        TestApp.sql("insert ignore into supinfo (CorpNo_, Code_, ShortName_, Name_, SupType_) values"
                + " ('911001', '6TS1', '六测渠道甲', '六测渠道甲公司', 1), ('911001', '6TS2', '六测渠道乙', '六测渠道乙公司', 1),"
                + " ('911001', '6TS3', '六测普通', '六测普通公司', 0)");
        TestApp.page("/forms/TFrmCusInfo.cusChannel?cusCode=6T02&cusName=6T02name", false);
        String page = TestApp.page("/forms/TFrmCusInfo.setChannel", false);
        assertTrue(page.contains("value=\"6T02`6TS1`\"") && page.contains("value=\"6T02`6TS2`\"") && !page.contains("6TS3"), page);
        // Appending with nothing ticked is refused. Ticking both suppliers adds both channels.
        TestApp.page("/forms/TFrmCusInfo.appendChannel", false);
        assertEquals("请先勾选供应商", message("/forms/TFrmCusInfo.setChannel"));
        TestApp.page("/forms/TFrmCusInfo.appendChannel", false, "checkBoxName", "6T02`6TS1`", "checkBoxName", "6T02`6TS2`");
        page = TestApp.page("/forms/TFrmCusInfo.cusChannel", false);
        assertTrue(page.contains("新增完成！") && page.contains("六测渠道甲") && page.contains("六测渠道乙"), page);

        TestApp.page("/forms/TFrmCusInfo.modifyChannel?cusCode=6T02&it=1&rate=60&type=1&accCode=6601", false);
        page = TestApp.page("/forms/TFrmCusInfo.cusChannel", false);
        assertTrue(page.contains("保存成功！") && page.contains("name=\"sum_rate1_\" id=\"sum_rate1_\" value=\"60\""), page);
        TestApp.page("/forms/TFrmCusInfo.modifyChannel?cusCode=6T02&it=2&rate=50&type=1&accCode=", false);
        assertEquals("总成交额不能大于百分比", message("/forms/TFrmCusInfo.cusChannel"));

        TestApp.page("/forms/TFrmCusInfo.cancelChannel", false, "checkBoxName", "1");
        page = TestApp.page("/forms/TFrmCusInfo.cusChannel", false);
        assertTrue(page.contains("取消完成！") && !page.contains("六测渠道甲") && page.contains("六测渠道乙"), page);
        assertEquals("6TS2", value("select channel_code_ from t_cus_channel where cus_code_='6T02' and it_=1"));
    }

    @Test
    void groupCardOpensACorpForTheCustomer() throws Exception {
        // An empty code is refused. A valid code opens a new corp for 6T03.
        assertEquals("客户代码不允许为空！", message("/forms/TFrmCusInfo.createCorpNo?code="));
        TestApp.page("/forms/TFrmCusInfo.createCorpNo?code=6T03", false);
        // Creating the corp writes the new corp number to 6T03's VineCorp_. It adds a final
        // SCMNetAccredit row whose card points to that corp, stores the card in 6T03's CardNo_,
        // and names the corp with 6T03's full name.
        String corpNo = value("select VineCorp_ from cusinfo where CorpNo_='911001' and Code_='6T03'");
        String cardNo = value("select CardNo_ from SCMNetAccredit where SupCode_='911001' and DownCusCode_='6T03' and Final_=1");
        assertEquals(corpNo, value("select CusCode_ from SCMNetAccredit where CardNo_='" + cardNo + "'"));
        assertEquals(cardNo, value("select CardNo_ from cusinfo where CorpNo_='911001' and Code_='6T03'"));
        assertEquals("六测丙公司", value("select Name_ from ourinfo where CorpNo_='" + corpNo + "'"));
        assertTrue(TestApp.page("/forms/TFrmVineLinkReg.detail?cardNo=" + cardNo, false).contains(cardNo));
        // A second call for the same customer leaves some message on the modify page. Only its
        // presence is checked.
        TestApp.page("/forms/TFrmCusInfo.createCorpNo?code=6T03", false);
        assertFalse(message("/forms/TFrmCusInfo.modify?code=6T03").isEmpty());
    }
}
