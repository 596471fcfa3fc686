/*
 * Checks the form that maps a downstream customer's part to one of corp 911001's own parts, on the
 * desktop and phone pages. Customer 10D01 links to corp 910050, which has a supplier S10911 whose
 * VineCorp_ points back at 911001. Customer 10D02 links to corp 910051, which has no such
 * supplier. The form keeps the chosen customer, downstream part and own part between requests, so
 * each test calls pages in order and then reloads the bare form to read the result. A mapping is
 * stored as a part_sup row under the downstream corp.
 */
package com.sytenix.cus;

import static com.sytenix.TestApp.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sytenix.TestApp;

class FrmCollateCusTest {

    @BeforeAll
    static void start() throws Exception {
        TestApp.start();
        // insert ignore skips rows whose keys already exist, so a rerun against the same database
        // does not fail on duplicates.
        TestApp.sql("insert ignore into cusinfo (CorpNo_, Code_, ShortName_, VineCorp_) values ('911001','10D01','下游对照','910050'),"
                + "('911001','10D02','下游无供','910051')");
        TestApp.sql("insert ignore into PartInfo (CorpNo_, Code_, Desc_, Spec_, Unit_, Brand_, Class1_) values"
                + " ('910050','D10A','下游螺丝','6mm','个','丁牌','配件'),('910050','D10B','下游螺母','','个','丁牌','配件'),"
                + "('910051','D10C','无供件','','个','','')," + "('911001','10R01','对照甲','M6','个','对照牌','五金'),"
                + "('911001','10R02','对照乙','','个','对照牌','五金')");
        TestApp.sql("insert ignore into supinfo (CorpNo_, Code_, ShortName_, VineCorp_) values ('910050','S10911','演示供应','911001')");
        TestApp.sql("insert ignore into SCMSupBrand (CorpNo_, Brand_, It_) values ('911001','对照牌',1)");
    }

    /**
     * Reloads the bare form and returns the text of the id="message" element, up to its first '<'.
     * If there is no such element, replaceAll leaves the whole page, and the following
     * assertEquals then shows it.
     */
    private static String msg(boolean phone) throws Exception {
        return TestApp.page("/forms/TFrmCollateCus", phone).replaceAll("(?s).*id=\"message\">([^<]*)<.*", "$1");
    }

    @Test
    void desktopPageMapsAndShowsTheDownstreamPart() throws Exception {
        assertTrue(TestApp.page("/forms/TFrmCollateCus?cusCode=10D01&cusPart=", false).contains("下游料号不允许为空"));
        String page = TestApp.page("/forms/TFrmCollateCus?cusCode=10D01&cusPart=D10A", false);
        assertTrue(page.contains("品名规格：下游螺丝_6mm") && page.contains("action='TFrmCollateCus.append'"), page);
        // An own part code that does not exist is refused, and the message appears on the next
        // load of the form.
        TestApp.page("/forms/TFrmCollateCus.append?partCode=10RNONE", false);
        assertEquals("找不到商品料号 10RNONE 的商品信息！", msg(false));
        TestApp.page("/forms/TFrmCollateCus.append?partCode=10R01", false);
        page = TestApp.page("/forms/TFrmCollateCus", false);
        assertTrue(page.contains("成功建立与下游商品的对照关系") && page.contains("我的料号：10R01"), page);
        assertTrue(page.contains("TFrmCollateCus.delete?partCode=10R01"), page);
        // The row is keyed by the downstream corp and part (910050, D10A). It records the supplier
        // found through VineCorp_ (S10911) and our part as SupPart_.
        assertEquals("S10911/10R01", value("select concat(SupCode_,'/',SupPart_) from part_sup where CorpNo_='910050'"
                + " and SupCorpNo_='911001' and PartCode_='D10A'"));

        // Only the part changes here, so the customer 10D01 chosen earlier still applies.
        // Appending 10R01 again fails because it is already mapped to D10A. D10B therefore stays
        // unmapped, which the phone test depends on.
        TestApp.page("/forms/TFrmCollateCus?cusPart=D10B", false);
        TestApp.page("/forms/TFrmCollateCus.append?partCode=10R01", false);
        assertEquals("当前料号【10R01】已经与下游料号【D10A】建立对照，不允许重复对照！", msg(false));
        // Corp 910051 has no supplier pointing at 911001, so the upstream supplier code lookup
        // fails.
        TestApp.page("/forms/TFrmCollateCus?cusCode=10D02&cusPart=D10C", false);
        TestApp.page("/forms/TFrmCollateCus.append?partCode=10R02", false);
        assertEquals("未找到上游供应商代码", msg(false));
    }

    @Test
    void phonePagePicksAPartThenDeletesTheMapping() throws Exception {
        // The search by brand lists 10R02 with a setCollate link for choosing it.
        String page = TestApp.page("/forms/TFrmCollateCus?cusCode=10D01&cusPart=D10B", true, "brand", "对照牌", "class1", "",
                "searchBox", "", "submit", "search");
        assertTrue(page.contains("TFrmCollateCus.setCollate?partCode=10R02") && page.contains("商品品牌：对照牌"), page);
        page = TestApp.page("/forms/TFrmCollateCus.setCollate?partCode=10R02", true);
        assertTrue(page.contains("对照乙") && page.contains("href=\"TFrmCollateCus.append\""), page);
        // No partCode is sent; append uses the part stored by setCollate.
        TestApp.page("/forms/TFrmCollateCus.append", true);
        page = TestApp.page("/forms/TFrmCollateCus", true);
        assertTrue(page.contains("成功建立与下游商品的对照关系") && page.contains("TFrmCollateCus.delete?partCode=10R02"), page);

        // Deleting removes the part_sup row for D10B. A second delete of the same part then finds
        // nothing and reports an error.
        TestApp.page("/forms/TFrmCollateCus.delete?partCode=10R02", true);
        assertEquals("成功删除与下游商品的对照关系", msg(true));
        assertNull(value("select UID_ from part_sup where CorpNo_='910050' and PartCode_='D10B'"));
        TestApp.page("/forms/TFrmCollateCus.delete?partCode=10R02", true);
        assertEquals("调用错误，找不到对照关系，无法删除！", msg(true));
    }
}
