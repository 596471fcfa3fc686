/*
 * Checks the VIP birthday search. Two VIP cards are appended for customer I8B1 with birth year
 * 1990, one birthday 3 days ahead and one 12 days ahead. A search spanning ten days from today
 * finds only the nearer one, and a span of 11 days is refused.
 */
package com.sytenix.cus;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sytenix.TestApp;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import site.diteng.common.sign.CrmServices;

class TFrmVipBirthdayTest {

    @BeforeAll
    static void start() throws Exception {
        TestApp.start();
        TestApp.sql("insert ignore into cusinfo (CorpNo_, Code_, ShortName_, SalesMode_) values ('911001', 'I8B1', '八号生日店', 1)");
    }

    @Test
    void birthdaysWithinTenDays() throws Exception {
        Datetime today = new Datetime();
        // substring(5) drops the four-digit year and its dash, keeping month and day. The birthday
        // therefore falls 3 days from today in 1990.
        String soon = "1990-" + today.inc(Datetime.DateType.Day, 3).getDate().substring(5);
        String later = "1990-" + today.inc(Datetime.DateType.Day, 12).getDate().substring(5);
        CrmServices.TAppVipCard.Append.callLocal(TestApp.HANDLE, DataRow.of("CusCode_", "I8B1", "Name_", "八号寿星",
                "Phone_", "13808082001", "BirthDay_", soon));
        CrmServices.TAppVipCard.Append.callLocal(TestApp.HANDLE, DataRow.of("CusCode_", "I8B1", "Name_", "八号晚寿星",
                "Phone_", "13808082002", "BirthDay_", later));

        String page = TestApp.page("/forms/TFrmVipBirthday", false, "submit", "search", "SearchText_", "八号",
                "BeginDate_", today.getDate(), "EndDate_", today.inc(Datetime.DateType.Day, 10).getDate());
        assertTrue(page.contains("八号寿星") && page.contains("13808082001"), page);
        assertFalse(page.contains("八号晚寿星"), page);

        // Widening the range to today plus 11 days is rejected with the ten-day message.
        page = TestApp.page("/forms/TFrmVipBirthday", false, "submit", "search", "BeginDate_", today.getDate(),
                "EndDate_", today.inc(Datetime.DateType.Day, 11).getDate());
        assertTrue(page.contains("只能查询10天以内的生日信息！"), page);
    }
}
