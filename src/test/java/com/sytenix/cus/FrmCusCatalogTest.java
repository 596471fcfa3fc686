/*
 * Seeds two customers, each with one order dated today, a salesman 91100101, and one contact. The
 * contact birthdays fall on today's and tomorrow's month-day, so the results hold whatever day the
 * tests run. The catalog test chooses a customer, reads its order lines, and adds a part to the
 * shopping collector through services. The birthday test checks the date window, the
 * reversed-range error, the remembered search text, and two workbook exports, read back through
 * cells.
 */
package com.sytenix.cus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sytenix.TestApp;

import cn.cerc.db.core.DataSet;
import jxl.Sheet;
import cn.cerc.mis.client.ServiceSign;
import site.diteng.common.sign.PdmServices;

/** The customer catalog with its past order lines, and the customer birthdays with their exports. */
class FrmCusCatalogTest {

    @BeforeAll
    static void start() throws Exception {
        TestApp.start();
        String today = LocalDate.now().toString();
        // Only 5K01 has CusViewTop_ set, and the default catalog page lists it alone.
        TestApp.sql("insert ignore into cusinfo (CorpNo_, Code_, ShortName_, Name_, OutUPLevel_, CusViewTop_) values"
                + " ('911001', '5K01', '伍目甲', '伍目甲公司', 2, 1), ('911001', '5K02', '伍目乙', '伍目乙公司', 1, 0)");
        TestApp.sql("insert ignore into CusSales (CorpNo_, CusCode_, SalesCode_) values ('911001', '5K01', '91100101'),"
                + " ('911001', '5K02', '91100101')");
        TestApp.sql("insert ignore into PartInfo (CorpNo_, Code_, Desc_, Spec_, Unit_, Brand_, OutUP2_, ListUP_) values"
                + " ('911001', '5P01', '伍螺丝', 'M5', '个', '伍牌', 2, 3), ('911001', '5P02', '伍螺母', 'M5', '个', '伍牌', 4, 5)");
        TestApp.sql("insert ignore into OrdH (CorpNo_, TB_, TBNo_, TBDate_, CusCode_, Status_) values"
                + " ('911001', 'OD', 'OD5001', '" + today + "', '5K01', 1), ('911001', 'OD', 'OD5002', '" + today + "', '5K02', 1)");
        TestApp.sql("insert ignore into OrdB (CorpNo_, TBNo_, It_, PartCode_, Num_, OriUP_) values"
                + " ('911001', 'OD5001', 1, '5P01', 2, 2.8), ('911001', 'OD5002', 1, '5P02', 1, 4.4)");
        // The year 1980 is a leap year, so a month-day of 02-29 still forms a valid date. A
        // one-day window at today matches 伍寿星 but not 伍远星.
        TestApp.sql("insert ignore into CusContact (CorpNo_, CusCode_, It_, Contact_, Mobile_, Birthday_, ReminderType_,"
                + " Remark_) values ('911001', '5K01', 1, '伍寿星', '13955530001', '1980-" + today.substring(5) + "', 1, '伍备注'),"
                + " ('911001', '5K02', 1, '伍远星', '13955530002', '1980-" + LocalDate.now().plusDays(1).toString().substring(5)
                + "', 1, '')");
    }

    @Test
    void catalogChoosesACustomerAndListsItsPastOrderLines() throws Exception {
        String page = TestApp.page("/forms/FrmCusCatalog", false);
        assertTrue(page.contains("伍目甲") && !page.contains("伍目乙"), page);
        // With search text, both customers are listed, each with a link to choose it.
        page = TestApp.page("/forms/FrmCusCatalog?submit=search&SearchText_=%E4%BC%8D%E7%9B%AE&Final_=&Disable_=0", false);
        assertTrue(page.contains("FrmCusCatalog.updateLately?cusCode=5K02\">选择</a>"), page);

        // updateLately is opened for 5K01 before its history. The history then shows only 5K01's
        // order line, with the order price 2.8.
        TestApp.page("/forms/FrmCusCatalog.updateLately?cusCode=5K01", false);
        page = TestApp.page("/forms/FrmCusCatalog.selectHistory?cusCode=5K01&SearchText_=&Brand_=&TBNo_=", false);
        assertTrue(page.contains("value=\"伍目甲\"") && page.contains("value=\"5P01\"") && !page.contains("5P02"), page);
        assertTrue(page.contains("<td align=\"right\">3</td>") && page.contains("<td>2.8</td>"), page);

        // the page script adds the ticked goods to the collector, whose count the page keeps
        DataSet dataIn = new DataSet();
        // The head carries the bill type PC, and each data row carries one part and quantity to
        // add.
        dataIn.head().setValue("TB_", "PC");
        dataIn.append().setValue("PartCode_", "5P01").setValue("Num_", 2);
        new ServiceSign("TAppPartCatalog.appendShopping").callLocal(TestApp.HANDLE, dataIn);
        DataSet shopping = PdmServices.TAppPartCatalog.getShoppingDetail.callLocal(TestApp.HANDLE).dataOut();
        // locate moves the cursor to the 5P01 row, so getInt reads that row's quantity.
        assertTrue(shopping.locate("PartCode_", "5P01"));
        assertEquals(2, shopping.getInt("Num_"));
    }

    @Test
    void birthdaysAreListedInTheWindowAndExported() throws Exception {
        String today = LocalDate.now().toString();
        String page = TestApp.page("/forms/TFrmCusBirthday?submit=search&SearchText_=&Remark_=&Disable_=0&BeginDate_="
                + today + "&EndDate_=" + today, false);
        assertTrue(page.contains("伍寿星") && page.contains("伍备注") && !page.contains("伍远星"), page);
        // A begin date later than the end date is refused with a message.
        page = TestApp.page("/forms/TFrmCusBirthday?submit=search&BeginDate_=2030-05-09&EndDate_=2030-05-01", false);
        assertTrue(page.contains("查询的起始时间不能大于结束时间!"), page);
        // The export links parsed below come from this page, filtered to 5K01 for today.
        page = TestApp.page("/forms/TFrmCusBirthday?submit=search&SearchText_=5K01&BeginDate_=" + today + "&EndDate_="
                + today, false);
        // Opening the customer's modify page makes the birthday search box suggest that customer's
        // short name.
        TestApp.page("/forms/TFrmCusInfo.modify?code=5K01", false);
        assertTrue(TestApp.page("/forms/TFrmCusBirthday.searchBox", false).contains("{SearchText_: `伍目甲`}"));

        // With DOTALL the pattern spans the page and captures both links, the window export first
        // and the export of all birthdays second. &amp; is turned back into & before each link is
        // requested.
        Matcher matcher = Pattern.compile("(TFrmCusBirthday.export\\?[^\"]*)\".*(TFrmCusBirthday.exportAllCusBirthday\\?[^\"]*)\"",
                Pattern.DOTALL).matcher(page);
        assertTrue(matcher.find(), page);
        // The window export holds only today's birthday, while the all-birthdays export also
        // includes tomorrow's.
        String rows = cells(matcher.group(1).replace("&amp;", "&"));
        assertTrue(rows.contains("伍寿星") && !rows.contains("伍远星"), rows);
        rows = cells(matcher.group(2).replace("&amp;", "&"));
        assertTrue(rows.contains("伍寿星") && rows.contains("伍远星"), rows);
    }

    /** The cells of the exported workbook's first sheet. */
    private static String cells(String path) throws Exception {
        // Each cell's contents is appended followed by '|', row by row, so a contains check covers
        // every cell of the sheet.
        Sheet sheet = TestApp.sheet("/forms/" + path);
        StringBuilder text = new StringBuilder();
        for (int row = 0; row < sheet.getRows(); row++)
            for (var cell : sheet.getRow(row))
                text.append(cell.getContents()).append('|');
        return text.toString();
    }
}
