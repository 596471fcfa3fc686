/*
 * Seeds one province with two cities and three member cards. It then walks the area report from
 * province totals, to a city breakdown, to the card list of one city.
 */
package com.sytenix.retail;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sytenix.TestApp;

class FrmVipCardAreaReportTest {

    @BeforeAll
    static void start() throws Exception {
        TestApp.start();
        TestApp.sql("insert into base_area (parent_, name_) values ('', '十四省'), ('十四省', '十四甲市'), ('十四省', '十四乙市')");
        TestApp.sql("insert into vipcard (CorpNo_, Code_, Name_, Phone_, Area1_, Area2_) values"
                + " ('911001', 'I14C1', '十四区甲', '13914140041', '十四省', '十四甲市'),"
                + " ('911001', 'I14C2', '十四区乙', '13914140042', '十四省', '十四甲市'),"
                + " ('911001', 'I14C3', '十四区丙', '13914140043', '十四省', '十四乙市')");
    }

    @Test
    void membersByProvinceCityAndList() throws Exception {
        String page = TestApp.page("/forms/FrmVipCardAreaReport", false, "Area1_", "");
        // All three cards sit in 十四省, so the province total links as 3.
        assertTrue(page.contains("<option value=\"十四省\">十四省") && page.contains(">十四省</a></td><td><a href=")
                && page.contains("\">3</a>"), page);
        page = TestApp.page("/forms/FrmVipCardAreaReport.getArea2Report", false, "area1", "十四省", "Area2_", "");
        // 十四甲市 holds 2 of the 3 cards: 2 / 3 = 66.67%.
        assertTrue(page.contains("会员数量: 3") && page.contains("<td>十四甲市</td>") && page.contains("66.67%")
                && page.contains("<option value=\"十四乙市\">"), page);
        // Without a province, the city breakdown is refused.
        assertTrue(TestApp.page("/forms/FrmVipCardAreaReport.getArea2Report", false, "area1", "").contains("省份不允许为空"));
        page = TestApp.page("/forms/FrmVipCardAreaReport.getVipCards", false, "area1", "十四省", "area2", "十四甲市", "SearchText_", "");
        // The city list keeps I14C1 and I14C2 and drops I14C3, which belongs to 十四乙市.
        assertTrue(page.contains("I14C1") && page.contains("I14C2") && !page.contains("I14C3"), page);
    }
}
