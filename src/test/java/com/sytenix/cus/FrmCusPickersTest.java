/*
 * Covers three selection and lookup pages backed by rows seeded once: parts with stock, customers
 * with a linked corp and an area, a small area tree and customer complaints. The product picker is
 * checked both as a list of links filtered by a class path and as a tick form that posts to its
 * target. The complaint picker is checked by plan flag, date range and status, and the trade zone
 * by area level, province and city. Some requests repeat a page with no parameters and expect the
 * previous search to still apply.
 */
package com.sytenix.cus;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sytenix.TestApp;

import cn.cerc.mis.other.MemoryBuffer;
import site.diteng.common.admin.services.cache.BufferType;

class FrmCusPickersTest {

    @BeforeAll
    static void start() throws Exception {
        TestApp.start();
        // 10X01 and 10X02 share brand and first class but differ in the second class, so the class
        // path 选五金->选螺丝 or 选五金->选螺母 separates them.
        TestApp.sql("insert ignore into PartInfo (CorpNo_, Code_, Desc_, Spec_, Unit_, Brand_, Class1_, Class2_, BoxUnit_, BoxNum_)"
                + " values ('911001','10X01','选品螺丝','M6','个','选品牌','选五金','选螺丝','盒',100),"
                + "('911001','10X02','选品螺母','M8','个','选品牌','选五金','选螺母','盒',50)");
        // Only 10X01 gets a stock row, and its 7 appears in the stock cell of the expected table
        // row.
        TestApp.sql("insert ignore into PartStock (CorpNo_, Code_, Stock_) values ('911001','10X01',7)");
        // 10Z01 and 10Z03 both have level 1 in city 十甲市, but only 10Z01 has a linked corp; 10Z02
        // has level 2 in 十乙市.
        TestApp.sql("insert ignore into cusinfo (CorpNo_, Code_, ShortName_, VineCorp_, Area1_, Area2_, AreaLevel_) values"
                + " ('911001','10Z01','代发甲','910061','十省','十甲市',1),('911001','10Z02','代发乙','910062','十省','十乙市',2),"
                + "('911001','10Z03','代发丙','','十省','十甲市',1)");
        // One province with two cities, which fill the city options of the trade zone page.
        TestApp.sql("insert into base_area (parent_, name_) values ('','十省'),('十省','十甲市'),('十省','十乙市')");
        // Only KS10X1 has both plan_ 1 and status_ 1; KS10X2 has plan_ 0 and KS10X3 has status_ 0,
        // so each of the other two fails a single rule.
        TestApp.sql("insert ignore into t_customer_complaint_h (corp_no_, tb_no_, tb_date_, cus_code_, part_code_, src_no_, plan_,"
                + " status_) values ('911001','KS10X1',curdate(),'10Z01','10X01','BE10X1',1,1),"
                + "('911001','KS10X2',curdate(),'10Z01','10X02','',0,1),('911001','KS10X3',curdate(),'10Z01','10X02','',1,0)");
    }

    @Test
    void productPickerLinksOnePartOrPostsTheTickedOnes() throws Exception {
        String page = TestApp.page("/forms/SelectProduct_byPage?selectTitle=%E9%80%89%E5%95%86%E5%93%81&proirPage=FrmBack"
                + "&selectTarget=FrmTarget", false, "PartClass_", "选五金->选螺丝", "SearchText_", "", "Brand_", "", "submit", "search");
        // Each part becomes a link to the target carrying partCode and an empty supCode, and only
        // 10X01 matches the 选螺丝 path.
        assertTrue(page.contains("<a href=\"FrmBack\">返回</a>") && page.contains("FrmTarget?partCode=10X01&amp;supCode="), page);
        // Stock 7, box unit 盒 and box count 100 are rendered in that column order.
        assertTrue(page.contains("<td>7</td><td>盒</td><td>100</td>") && !page.contains("partCode=10X02"), page);

        // selectPart renders a form whose action is the selectTarget value, with a value per part;
        // only 10X02 falls under 选螺母.
        page = TestApp.page("/forms/SelectProduct_byPage.selectPart?proirPage=FrmBack&selectTarget=FrmTarget.append", false,
                "PartClass_", "选五金->选螺母", "submit", "search");
        assertTrue(page.contains("action=\"FrmTarget.append\" id=\"form2\"") && page.contains("value='10X02'"), page);
        assertFalse(page.contains("value='10X01'"), page);
        // A request without search fields and with the flag true must still list 10X02 from the
        // remembered search.
        assertTrue(TestApp.page("/forms/SelectProduct_byPage.selectPart", true).contains("value='10X02'"));
    }

    @Test
    void complaintPickerListsTheCustomersOpenComplaintsOfThePlan() throws Exception {
        // Stores plan_=1 in the SelectTranKS user form buffer of user 91100101, and the buffer is
        // closed at the end of the block before the page is requested.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, "91100101", "SelectTranKS")) {
            buff.setValue("plan_", 1);
        }
        String page = TestApp.page("/forms/SelectTranKS?selectTitle=KS&proirPage=FrmBack&cusCode=10Z01&tb=RB", false);
        assertTrue(page.contains("javascript:importKS(&#39;KS10X1&#39;)") && page.contains("选品螺丝，M6"), page);
        assertFalse(page.contains("KS10X2") || page.contains("KS10X3"), page);
        // Limiting dates to 2001 leaves no complaint. After this tb=BE request, the plain reload
        // shows KS10X1 again with a shop_addTBNo link instead of importKS.
        page = TestApp.page("/forms/SelectTranKS?tb=BE", false, "start_date_", "2001-01-01", "end_date_", "2001-01-01",
                "search_text_", "", "submit", "search");
        assertFalse(page.contains("KS10X1"), page);
        page = TestApp.page("/forms/SelectTranKS", false);
        assertTrue(page.contains("shop_addTBNo({&#39;fromTB&#39;:&#39;KS&#39;,&#39;tbNo&#39;:&#39;KS10X1&#39;"), page);
    }

    @Test
    void tradeZoneListsLinkedCustomersByLevelProvinceAndCity() throws Exception {
        // Level 1 with province 十省 and no city keeps the province selected and offers its cities
        // as options.
        String page = TestApp.page("/forms/FrmTradeZone", false, "AreaLevel_", "1", "SearchText_", "", "Area1_", "十省",
                "Area2_", "", "submit", "search");
        assertTrue(page.contains("<option value=\"十省\" selected>") && page.contains("<option value=\"十乙市\">"), page);
        assertTrue(page.contains("CusInfo?code=10Z01&amp;url=FrmTradeZone") && page.contains("TFrmCusInfo.modify?code=10Z01"), page);
        assertFalse(page.contains("10Z02") || page.contains("10Z03"), page);
        // Level 2 with city 十乙市 finds only 10Z02, and its row shows 指定省.
        page = TestApp.page("/forms/FrmTradeZone", true, "AreaLevel_", "2", "Area1_", "十省", "Area2_", "十乙市", "submit", "search");
        assertTrue(page.contains("code=10Z02") && page.contains("指定省") && !page.contains("code=10Z01"), page);
    }
}
