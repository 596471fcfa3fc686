/*
 * Checks the ApiJournalism service for corp 916001: paged search, reading a single item, and the
 * type list. Four news rows are seeded: three for 916001 with status 0, 1 and 2, and one for
 * 916002. The assertions show which rows each call returns and how Value_ is shortened in the
 * list.
 */
package com.sytenix.cus;

import static com.sytenix.TestApp.head;
import static com.sytenix.TestApp.ok;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sytenix.TestApp;

import cn.cerc.db.core.DataSet;

class ApiJournalismTest {

    @BeforeAll
    static void start() throws Exception {
        TestApp.start();
    }

    @Test
    void newsOfACorpAreListedByPageAndRead() throws Exception {
        TestApp.sql("insert into journalism (CorpNo_, Title_, Value_, Status_, Type_, UpdateDate_) values"
                + " ('916001', '头条', '<p>" + "长".repeat(60) + "</p>', 1, 0, '2024-01-02'),"
                + " ('916001', '快讯', '<b>涨价</b>', 0, 1, '2024-01-03'), ('916001', '撤下', 'x', 2, 1, '2024-01-04'),"
                + " ('916002', '别家', 'y', 0, 0, '2024-01-04')");
        // The status 2 row is left out, so count is 2 on one page; the row with the later
        // UpdateDate_, 快讯, comes first here.
        DataSet page = ok("ApiJournalism.searchByPage", head("CorpNo_", "916001", "CurrentPage_", 1));
        assertEquals("2/1/0", page.head().getInt("count") + "/" + page.head().getInt("pageCount") + "/"
                + page.head().getInt("pageNow"));
        // The list strips markup, so <b>涨价</b> reads 涨价.
        assertEquals("涨价", page.getString("Value_"));
        page.next();
        // The 60-character text is cut to its first 50 characters once its tags are gone.
        assertEquals("长".repeat(50), page.getString("Value_"));

        // With PageSize_ 1 the two rows give two pages, and page 2 holds 头条.
        page = ok("ApiJournalism.searchByPage", head("CorpNo_", "916001", "CurrentPage_", 2, "PageSize_", 1));
        assertEquals("2/1/头条", page.head().getInt("pageCount") + "/" + page.head().getInt("pageNow") + "/"
                + page.getString("Title_"));
        page = ok("ApiJournalism.searchByPage", head("CorpNo_", "916001", "CurrentPage_", 1, "Type_", 1));
        assertEquals("1/快讯", page.head().getInt("count") + "/" + page.getString("Title_"));
        // CurrentPage_ is required.
        assertEquals("当前页 不允许为空", TestApp.service("ApiJournalism.searchByPage", head("CorpNo_", "916001").json()).message());

        String uid = TestApp.value("select UID_ from journalism where CorpNo_='916001' and Title_='头条'");
        DataSet one = ok("ApiJournalism.download", head("CorpNo_", "916001", "UID_", uid));
        assertEquals("<p>" + "长".repeat(60) + "</p>", one.getString("Value_"));
        // The uid read under another corp gives an empty result, not an error.
        assertEquals(0, ok("ApiJournalism.download", head("CorpNo_", "916002", "UID_", uid)).size());
        DataSet refused = TestApp.service("ApiJournalism.download", head("CorpNo_", "916001").json());
        // Without UID_ the call fails with a message.
        assertEquals("false/id 不允许为空", refused.isOk() + "/" + refused.message());

        // Corp 224018 has three types and 916001 has none.
        assertEquals(3, ok("ApiJournalism.loadAllType", head("CorpNo_", "224018")).size());
        assertEquals(0, ok("ApiJournalism.loadAllType", head("CorpNo_", "916001")).size());
    }
}
