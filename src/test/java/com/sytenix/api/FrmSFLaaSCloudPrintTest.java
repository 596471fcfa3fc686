/*
 * Sends signed cloud-print pushes to the FrmSFLaaSCloudPrint form and checks what each one is
 * answered and what gets stored. Each push wraps a PDF as Base64 in a JSON msgData and signs it
 * with a check word over a fixed timestamp. The pushes are sent in an order that yields a refusal
 * for a wrong service code, then a wrong check word, then an unknown waybill, and finally a
 * success. After the success, the waybill's template row must hold the storage path, and MongoOSS
 * must return the same bytes.
 */
package com.sytenix.api;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sf.csim.express.service.CallExpressServiceTools;
import com.sytenix.TestApp;
import com.sytenix.api.shunfeng.config.SFLaaSConfig;

import cn.cerc.db.mongo.MongoOSS;
import cn.cerc.db.mysql.MysqlQuery;

class FrmSFLaaSCloudPrintTest {

    @BeforeAll
    static void start() throws Exception {
        TestApp.start();
        // Seeds the only template row a push can match: its FastMail_ SFI15W1 is the waybill a
        // push must name, so a push for SFI15W0 finds no record.
        TestApp.sql("insert into t_o2o_electronictemplage (CorpNo_, TBNo_, LogisticsCode_, FastMail_) values ('911001', 'I15W1', 'SF', 'SFI15W1')");
    }

    private static String push(String serviceCode, String waybill, byte[] pdf, String checkWord) throws Exception {
        // The JSON is built by concatenation, so the waybill must contain no quote or backslash;
        // the digest below is computed over this exact string.
        String msgData = "{\"content\":\"" + Base64.getEncoder().encodeToString(pdf) + "\",\"fileName\":\"" + waybill
                + ".pdf\",\"waybillNo\":\"" + waybill + "\"}";
        // The same timestamp goes into the request and into the digest.
        return TestApp.page("/forms/FrmSFLaaSCloudPrint", false, "serviceCode", serviceCode, "timestamp", "1700000000000",
                "msgData", msgData, "msgDigest", CallExpressServiceTools.getMsgDigest(msgData, "1700000000000", checkWord));
    }

    @Test
    void signedPushStoresThePdfAndTheWaybillsPath() throws Exception {
        byte[] pdf = "%PDF-1.4 i15".getBytes(StandardCharsets.US_ASCII);
        String service = "COM_PUSH_CLOUD_PRINT_WAYBILLS";
        // This call signs correctly, so the refusal comes from the service code alone.
        assertEquals("{\"success\":\"false\",\"msg\":\"推送的服务类型错误\"}", push("X", "SFI15W1", pdf, SFLaaSConfig.CHECK_WORD));
        assertEquals("{\"success\":\"false\",\"msg\":\"丰桥验签失败\"}", push(service, "SFI15W1", pdf, "wrong"));
        assertEquals("{\"success\":\"false\",\"msg\":\"请求方系统的数据库没有请求数据记录\"}",
                push(service, "SFI15W0", pdf, SFLaaSConfig.CHECK_WORD));
        // Correct service, check word and known waybill are accepted.
        assertEquals("{\"success\":\"true\",\"msg\":\"云打印数据接收成功\"}", push(service, "SFI15W1", pdf, SFLaaSConfig.CHECK_WORD));

        MysqlQuery bill = new MysqlQuery(TestApp.HANDLE);
        bill.add("select OssUrl_ from %s", "t_o2o_electronictemplage");
        bill.addWhere().eq("FastMail_", "SFI15W1").build();
        String path = bill.openReadonly().getString("OssUrl_");
        // The path is sf-cloud-print/<waybill>/<waybill>.pdf, which for SFI15W1 is
        // sf-cloud-print/SFI15W1/SFI15W1.pdf.
        assertEquals("sf-cloud-print/SFI15W1/SFI15W1.pdf", path);
        // Reading the file back by that path proves the bytes were stored unchanged.
        assertArrayEquals(pdf, MongoOSS.bucket().openDownloadStream(path).readAllBytes());
    }
}
