/*
 * Drives the logistics clients that LogisticsFactory builds for corp 915155. An SF waybill is
 * created, extended by a sub-order, receives its PDF path through the cloud-print push, and is
 * then cancelled. The YTO and ZTO routes return print data, which CainiaoLogisticsPrint wraps into
 * a print task. Each route is also driven into its error messages for a repeated cancel and a
 * missing required field. The last test checks that the factory refuses a corp without the seeded
 * token, an unknown shop, and a shop that fails authorisation.
 */
package com.sytenix.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sytenix.TestApp;
import com.sytenix.admin.ILogisticsRequest;
import com.sytenix.admin.LogisticsFactory;
import com.sytenix.admin.LogisticsTools;
import com.sytenix.api.cainiao.link.print.CainiaoLogisticsPrint;
import com.sytenix.api.cainiao.link.print.custom.CloudCustomData;
import com.sytenix.api.cainiao.link.print.custom.CloudPrintContent;
import com.sytenix.api.shunfeng.config.SFLaaSConfig;
import com.sytenix.api.shunfeng.order.create.SFLaaSSubOrderCreate;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.AppSession;
import site.diteng.common.admin.other.exception.WorkingException;

/** Waybills through the carrier clients, against the gateway stand-ins the program started. */
class WaybillTest {
    /**
     * Session for corp 915155, the corp whose token and shops start() seeds; other corps are built
     * inline where a refusal is wanted.
     */
    private static final IHandle CORP = () -> new AppSession("915155", "91515501", "i15");
    private static final ObjectMapper JSON = new ObjectMapper();

    @BeforeAll
    static void start() throws Exception {
        TestApp.start();
        // insert ignore lets start() run again over rows that already exist.
        TestApp.sql("insert ignore into s_cainiao_token (CorpNo_, Token_) values ('915155', 'I15-LINK-TOKEN')");
        // Shop I15TB1 has a numeric user id and I15TB2 has x; the last test expects the factory to
        // refuse I15TB2 with an authorisation failure.
        TestApp.sql("insert ignore into s_link_shop_info (corp_no_, shop_code_, shop_name_, access_token_, taobao_user_id_)"
                + " values ('915155', 'I15TB1', 'i15好店', 'I15-SESSION', '2200015'), ('915155', 'I15TB2', 'i15坏店', 'I15-SESSION', 'x')");
    }

    private static LogisticsFactory factory() {
        return SpringBean.get(LogisticsFactory.class);
    }

    /**
     * Builds a one-line order: the head holds two full addresses, the customer code and check word
     * the SF client sends, and a TemplateUrl_ derived from the code (tpl-SF for SF); one detail
     * row has 2 units at 30.
     */
    private static DataSet order(String logisticsCode, String tbNo) {
        DataSet order = new DataSet();
        order.head().copyValues(DataRow.of("LogisticsCode_", logisticsCode, "TBNo_", tbNo, "TemplateUrl_", "tpl-" + logisticsCode,
                "UserName_", "张三", "Mobile_", "13900000015", "ProvinceName", "广东省", "CityName", "深圳市", "ExpAreaName", "南山区",
                "Address", "科技园1号", "Contact_", "李四", "Tel_", "13800000016", "Area1_", "浙江省", "Area2_", "杭州市", "Area3_",
                "西湖区", "Area5_", "文三路2号", "CustomerName_", SFLaaSConfig.CLIENT_CODE, "CustomerPwd_", SFLaaSConfig.CHECK_WORD,
                "Remark_", "轻放"));
        order.append().setValue("Desc_", "渔线").setValue("Unit_", "卷").setValue("Num_", 2).setValue("OriAmount_", 30);
        return order;
    }

    @Test
    void sfWaybillIsCloudPrintedThroughTheWebhookAndCancelled() throws Exception {
        ILogisticsRequest sf = factory().get(CORP, "SF", "");
        DataSet order = order("SF", "I15SF1");
        // The client's message is the assertion text, so a refused send shows why.
        assertTrue(sf.send(order), sf.getMessage());
        String waybill = sf.getFastMail();
        // The built request must carry the Area5_ street, showing the address fields reach the
        // carrier request.
        assertTrue(waybill.startsWith("SF") && sf.getBuildText().contains("\"address\":\"文三路2号\""), sf.getBuildText());
        // Links the new waybill to a template row, so the cloud-print push that follows has a
        // record to store its PDF path on.
        TestApp.sql("insert into t_o2o_electronictemplage (CorpNo_, TBNo_, LogisticsCode_, FastMail_) values ('915155', 'I15SF1', 'SF', '"
                + waybill + "')");
        SFLaaSSubOrderCreate sub = new SFLaaSSubOrderCreate(SFLaaSConfig.CLIENT_CODE, SFLaaSConfig.CHECK_WORD);
        // A parcel quantity of 2 must give two waybill numbers in the answer.
        assertTrue(sub.create("{\"orderId\":\"I15SF1\",\"parcelQty\":2}"), sub.getMessage());
        assertEquals(2, JSON.readTree(sub.getData()).get("waybillNoInfoList").size());

        String url = "";
        // The PDF path is written by a separate push, so the row is polled up to 20 times with 500
        // ms pauses (about 10 s), stopping once OssUrl_ is non-empty.
        for (int i = 0; i < 20 && url.isEmpty(); i++, Thread.sleep(500)) {
            MysqlQuery bill = new MysqlQuery(CORP);
            bill.add("select OssUrl_ from %s", "t_o2o_electronictemplage");
            bill.addWhere().eq("FastMail_", waybill).build();
            url = bill.openReadonly().getString("OssUrl_");
        }
        assertEquals("sf-cloud-print/" + waybill + "/" + waybill + ".pdf", url);

        assertTrue(sf.cancel(order.head()), sf.getMessage());
        // Cancelling the same waybill again must fail with a not-exist-or-cancelled message.
        assertFalse(sf.cancel(order.head()));
        assertTrue(sf.getMessage().contains("不存在或已取消"), sf.getMessage());
        // A fresh order number with an empty phone is refused with the carrier's error code and
        // text.
        order.head().setValue("TBNo_", "I15SF2").setValue("Tel_", "");
        assertFalse(sf.send(order));
        assertEquals("errorCode: 1010, errorMsg: tel 不能为空", sf.getMessage());
        // An unknown customer code is refused for lack of service permission.
        order.head().setValue("CustomerName_", "I15-NOBODY");
        assertFalse(sf.send(order));
        assertEquals("无对应服务权限", sf.getMessage());
    }

    @Test
    void cainiaoLinkAndTopIssuePrintDataAndCancel() throws Exception {
        // Each route is logistics code, shop code and expected client class: YTO with no shop gets
        // the link client, and ZTO with shop I15TB1 gets the TOP client.
        for (String[] route : new String[][] {{"YTO", "", "CainiaoLinkLogistics"}, {"ZTO", "I15TB1", "CainiaoTopLogistics"}}) {
            ILogisticsRequest request = factory().get(CORP, route[0], route[1]);
            assertEquals(route[2], request.getClass().getSimpleName());
            DataSet order = order(route[0], "I15" + route[0]);
            assertTrue(request.send(order), request.getMessage());
            String waybill = request.getFastMail();
            // getTemplate returns the print data as JSON; three paths are joined with | so a
            // single assertion checks the waybill, the address detail and the first item name.
            JsonNode print = JSON.readTree(request.getTemplate());
            assertEquals(waybill + "|文三路2号|渔线", print.at("/data/waybillCode").asText() + "|"
                    + print.at("/data/recipient/address/detail").asText() + "|" + print.at("/data/packageInfo/items/0/name").asText());
            // Wraps that print data into a task for template T1 on printer P1 with no custom part;
            // the waybill must be in the first content of the first document.
            JsonNode command = JSON.readTree(CainiaoLogisticsPrint.buildText("T1", "P1", waybill, request.getTemplate(), ""));
            assertEquals(waybill, command.at("/task/documents/0/contents/0/data/waybillCode").asText());

            // setValue returns the row itself, so head is the order head and now carries the
            // waybill the cancel needs.
            DataRow head = order.head().setValue("FastMail_", waybill);
            assertTrue(request.cancel(head), request.getMessage());
            assertFalse(request.cancel(head));
            assertEquals("电子面单 " + waybill + " 不存在或已取消", request.getMessage());
            // Emptying Contact_ makes the next send fail with a missing-parameter message that
            // ends in name.
            head.setValue("Contact_", "");
            assertFalse(request.send(order));
            assertTrue(request.getMessage().startsWith("缺少必填参数 ") && request.getMessage().endsWith("name"), request.getMessage());
        }
        // A remark with quotes and a printer path with backslashes must both survive buildText as
        // valid JSON; the custom data becomes the second content.
        CloudCustomData<String> custom = new CloudCustomData<>();
        custom.setRemark("送\"红色\"浮漂");
        JsonNode command = JSON.readTree(CainiaoLogisticsPrint.buildText("T1", "\\\\srv\\P1", "W1", "{\"data\":{}}",
                CloudPrintContent.buildData("http://127.0.0.1/template/custom/1", custom)));
        assertEquals("\\\\srv\\P1|送\"红色\"浮漂", command.at("/task/printer").asText() + "|"
                + command.at("/task/documents/0/contents/1/data/remark").asText());
        // An empty custom template URL is refused.
        WorkingException e = assertThrows(WorkingException.class, () -> CloudPrintContent.buildData("", new CloudCustomData<>()));
        assertEquals("商家自定义模板不允许为空", e.getMessage());
    }

    @Test
    void factoryNeedsTheLinkTokenOrAnAuthorisedShop() {
        // Corp 915156 has no seeded token, so it fails the print-template check and cannot get the
        // YTO client.
        IHandle other = () -> new AppSession("915156", "91515601", "i15");
        assertTrue(LogisticsTools.isPrintLogisticsTemplate(CORP));
        assertFalse(LogisticsTools.isPrintLogisticsTemplate(other));
        assertEquals("菜鸟明文打单LINK没有授权，请前往菜鸟物流云授权或咨询客服。",
                assertThrows(WorkingException.class, () -> factory().get(other, "YTO", "")).getMessage());
        // An unknown shop code is named in the refusal.
        assertEquals("I15NONE 店铺不存在", assertThrows(WorkingException.class, () -> factory().get(CORP, "ZTO", "I15NONE")).getMessage());
        assertTrue(assertThrows(WorkingException.class, () -> factory().get(CORP, "ZTO", "I15TB2")).getMessage()
                .startsWith("淘系店铺 i15坏店 授权失败"));
    }
}
