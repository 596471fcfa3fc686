/*
 * Tests the price change notice flow between linked corps. Setup seeds price history for two parts
 * of 911001 and a downstream customer whose corp 910031 has a user. It also seeds an upstream corp
 * 910040 that maps its parts 10S01 and 10S02 to 10Q01 and 10Q02 and holds an effective notice
 * PY10S01. The first test builds a notice from today's history, edits its remark, makes it take
 * effect, revokes it, voids it, searches for it, then calls the service directly with bad input.
 * The second test views the supplier's notice as its customer and copies the prices into local
 * parts.
 */
package com.sytenix.cus;

import static com.sytenix.TestApp.location;
import static com.sytenix.TestApp.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sytenix.TestApp;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.client.ServiceSign;
import site.diteng.common.sign.CrmServices;

class FrmTranPYTest {

    @BeforeAll
    static void start() throws Exception {
        TestApp.start();
        TestApp.sql("insert ignore into PartInfo (CorpNo_, Code_, Desc_, Spec_, InUP_, OutUP_, OutUP2_, ListUP_) values"
                + " ('911001','10Q01','调价甲','',1,2,3,4),('911001','10Q02','调价乙','',1,2,3,4),"
                + "('910040','10S01','上游甲','',1,2,3,4),('910040','10S02','上游乙','',1,2,3,4)");
        // 10Q01 has two out-price changes a minute apart, 2 to 2.5 then 2.5 to 2.8. 10Q02 changes
        // in-price from 1 to 1.5 and list price from 4 to 4.5.
        TestApp.sql("insert into PriceChange (CorpNo_, PartCode_, OldInUP_, NewInUP_, OldOutUP_, NewOutUP_, OldOutUP2_,"
                + " NewOutUP2_, OldListUP_, NewListUP_, Remark_, UpdateDate_) values"
                + " ('911001','10Q01',1,1,2,2.5,3,3,4,4,'早',now() - interval 1 minute),"
                + "('911001','10Q01',1,1,2.5,2.8,3,3,4,4,'晚',now()),('911001','10Q02',1,1.5,2,2,3,3,4,4.5,'',now())");
        // 10T01 links to corp 910031, whose user receives the notice message; 10K01 is 911001
        // recorded as a customer of 910040.
        TestApp.sql("insert ignore into cusinfo (CorpNo_, Code_, ShortName_, VineCorp_) values ('911001','10T01','下游十','910031'),"
                + "('910040','10K01','演示','911001')");
        TestApp.sql("insert ignore into s_userinfo (CorpNo_, Code_, Name_) values ('910031','91003101','下游用户')");
        TestApp.sql("insert into part_cus (CorpNo_, PartCode_, CusCorpNo_, CusCode_, CusPart_) values"
                + " ('910040','10S01','911001','10K01','10Q01'),('910040','10S02','911001','10K01','10Q02')");
        // PY10S02 belongs to corp 910041, for which no link rows are seeded, giving the missing
        // supplier case.
        TestApp.sql("insert ignore into TranP1H (CorpNo_, TBNo_, TBDate_, Status_, Remark_) values"
                + " ('910040','PY10S01',curdate(),1,'上游调价'),('910041','PY10S02',curdate(),1,'')");
        // Item 1 raises price type 1 of 10S01 from 2 to 2.6, and item 2 lowers price type 3 of
        // 10S02 from 4 to 3.5.
        TestApp.sql("insert into TranP1B (CorpNo_, TBNo_, It_, PartCode_, PriceType_, OldPrice_, NewPrice_, Remark_) values"
                + " ('910040','PY10S01',1,'10S01',1,2,2.6,'涨价'),('910040','PY10S01',2,'10S02',3,4,3.5,'')");
    }

    @Test
    void noticeIsMadeFromThePriceHistoryEditedAndConfirmed() throws Exception {
        // A 2001 range holds no history, so append sends the user back to TFrmPriceChange, which
        // then shows the no-data message.
        TestApp.page("/forms/TFrmPriceChange", false, "dateFrom", "2001-01-01", "dateTo", "2001-01-02", "submit", "search");
        assertEquals("TFrmPriceChange", location("/forms/TFrmTranPY.append", false));
        assertTrue(TestApp.page("/forms/TFrmPriceChange", false).contains("当前日期范围内没有价格的数据，无法生成通知单！"));

        String today = value("select curdate()");
        String page = TestApp.page("/forms/TFrmPriceChange", false, "dateFrom", today, "dateTo", today, "submit", "search");
        assertTrue(page.contains("<td>10Q01</td>") && page.contains("<td>10Q02</td>"), page);
        // With today's range, append leads to a modify link, and the text after = is the new
        // notice number.
        String target = location("/forms/TFrmTranPY.append", false);
        assertTrue(target.startsWith("TFrmTranPY.modify?tbNo=PY"), target);
        String tbNo = target.substring(target.indexOf('=') + 1);
        page = TestApp.page("/forms/" + target, false);
        // Only the later change of 10Q01 appears: 2.5 to 2.8 with difference 2.8 - 2.5 = 0.3, not
        // the earlier 2 to 2.5.
        assertTrue(page.contains("<td align=\"center\">出厂价</td><td>2.5</td><td>2.8</td><td>0.3</td>"), page);
        assertTrue(page.contains("<td align=\"center\">进货价</td><td>1</td><td>1.5</td>") && page.contains("零售价"), page);

        // modifyHead takes the head as JSON and answers with JSON, acting on the notice opened by
        // the previous request.
        String saved = TestApp.page("/forms/TFrmTranPY.modifyHead", false, "data", "{\"head\":{\"Remark_\":\"十月调价\"}}");
        assertTrue(saved.contains("\"result\":true"), saved);
        // status 1 makes the notice take effect. The 910031 user then holds a message with the
        // remark and a TFrmCusPY link naming 911001 and the notice number.
        TestApp.page("/forms/TFrmTranPY.modify", false, "status", "1");
        assertTrue(TestApp.page("/forms/TFrmTranPY.modify", false).contains("单据生效成功！"));
        String message = value("select content_ from user_message where corp_no_='910031' and user_code_='91003101'");
        assertTrue(message.contains("十月调价") && message.contains("TFrmCusPY?corpNo=911001&tbNo=" + tbNo), message);
        saved = TestApp.page("/forms/TFrmTranPY.modifyHead", false, "data", "{\"head\":{\"Remark_\":\"再改\"}}");
        assertTrue(saved.contains("调用错误，不能保存已生效的数据！"), saved);

        // status 0 revokes and -1 voids, each confirmed on the next page load. The voided notice
        // is still found by a Status_ -1 search on its remark text.
        TestApp.page("/forms/TFrmTranPY.modify", false, "status", "0");
        assertTrue(TestApp.page("/forms/TFrmTranPY.modify", false).contains("单据撤销成功！"));
        TestApp.page("/forms/TFrmTranPY.modify", false, "status", "-1");
        assertTrue(TestApp.page("/forms/TFrmTranPY.modify", false).contains("单据作废成功！"));
        page = TestApp.page("/forms/TFrmTranPY", false, "TBDate_From", today, "TBDate_To", today, "TBNo_", "PY*",
                "Status_", "-1", "SearchText_", "十月", "submit", "search");
        assertTrue(page.contains("TFrmTranPY.modify?tbNo=" + tbNo) && page.contains("十月调价"), page);

        // Status 5 is not an accepted value, and the reply message names it; download with an
        // empty TBNo_ is refused.
        ServiceSign svr = CrmServices.TAppTranPY.update_status.callLocal(TestApp.HANDLE, DataRow.of("TBNo_", tbNo, "Status_", 5));
        assertEquals("错误的调用方式，NewStatus = 5", svr.message());
        assertEquals("调价单号不允许为空！", CrmServices.TAppTranPY.download.callLocal(TestApp.HANDLE, DataRow.of("TBNo_", "")).message());
    }

    @Test
    void customerSeesTheSuppliersNoticeAndTakesThePrices() throws Exception {
        // An empty corpNo is refused before any notice is looked up.
        assertTrue(TestApp.page("/forms/TFrmCusPY?corpNo=&tbNo=PY10S01", false).contains("上游公司别不允许为空！"));
        String page = TestApp.page("/forms/TFrmCusPY?corpNo=910040&tbNo=PY10S01", false);
        assertTrue(page.contains("<td align=\"center\">10S01</td><td>调价甲</td><td align=\"center\">10Q01</td>"), page);
        assertTrue(page.contains("备注: 涨价") && page.contains("TFrmCusPY.synSupPY"), page);
        // synSupPY writes the notice prices into 911001's parts through part_cus, so 10S01 maps to
        // 10Q01 and 10S02 to 10Q02.
        TestApp.page("/forms/TFrmCusPY.synSupPY", false);
        assertTrue(TestApp.page("/forms/TFrmCusPY", false).contains("商品价格已成功更新"));
        assertEquals("2.6/3.5", value("select concat(a.OutUP_,'/',b.ListUP_) from PartInfo a, PartInfo b where a.CorpNo_='911001'"
                + " and a.Code_='10Q01' and b.CorpNo_='911001' and b.Code_='10Q02'"));
        // An unknown notice number and a corp with no supplier link each give their own message.
        assertTrue(TestApp.page("/forms/TFrmCusPY?corpNo=910040&tbNo=PY10NONE", false).contains("传入的调价通知单号 PY10NONE 不存在！"));
        assertTrue(TestApp.page("/forms/TFrmCusPY?corpNo=910041&tbNo=PY10S02", false).contains("没有找到指定的供应商帐套: 910041"));
    }
}
