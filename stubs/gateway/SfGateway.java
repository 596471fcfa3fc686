// Stand-in for the SF gateway (/std/service): checks partner and digest; creates, cancels and splits orders with waybill numbers of its own; cloud-prints a PDF it pushes to this program's webhook.
package gateway;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sf.csim.express.service.CallExpressServiceTools;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import cn.cerc.db.core.Curl;
import cn.cerc.db.core.ServerConfig;
import gateway.CarrierGateways.Refusal;

class SfGateway implements HttpHandler {
    private static final Logger log = LoggerFactory.getLogger(SfGateway.class);
    private static final Set<String> SERVICES = Set.of("EXP_RECE_CREATE_ORDER", "EXP_RECE_UPDATE_ORDER",
            "EXP_RECE_GET_SUB_MAILNO", "COM_RECE_CLOUD_PRINT_WAYBILLS");
    // partner/orderId -> the live order's msgData; waybill number -> its partner
    private final Map<String, ObjectNode> orders = new ConcurrentHashMap<>();
    private final Map<String, String> waybills = new ConcurrentHashMap<>();

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = CarrierGateways.form(exchange);
        String partner = form.getOrDefault("partnerID", "");
        String checkWord = checkWords().get(partner);
        ObjectNode reply = CarrierGateways.JSON.createObjectNode().put("apiErrorMsg", "")
                .put("apiResponseID", form.getOrDefault("requestID", ""));
        if (List.of("partnerID", "requestID", "serviceCode", "timestamp", "msgData", "msgDigest").stream()
                .anyMatch(key -> form.getOrDefault(key, "").isEmpty()))
            reply.put("apiResultCode", "A1001");
        else if (checkWord == null || !SERVICES.contains(form.get("serviceCode")))
            reply.put("apiResultCode", "A1004");
        else if (!CallExpressServiceTools.getMsgDigest(form.get("msgData"), form.get("timestamp"), checkWord)
                .equals(form.get("msgDigest")))
            reply.put("apiResultCode", "A1006");
        else {
            ObjectNode result = CarrierGateways.JSON.createObjectNode();
            try {
                JsonNode data = CarrierGateways.JSON.readTree(form.get("msgData"));
                JsonNode msgData = service(form.get("serviceCode"), partner, checkWord, data);
                result.put("success", true).put("errorCode", "S0000").putNull("errorMsg").set("msgData", msgData);
            } catch (Refusal e) {
                result.put("success", false).put("errorCode", e.code).put("errorMsg", e.getMessage()).putNull("msgData");
            } catch (JsonProcessingException e) {
                result.put("success", false).put("errorCode", "1010").put("errorMsg", "msgData 不是合法的 JSON").putNull("msgData");
            }
            reply.put("apiResultCode", "A1000").put("apiResultData", result.toString());
        }
        CarrierGateways.reply(exchange, reply.toString());
    }

    private static Map<String, String> checkWords() {
        Map<String, String> items = new HashMap<>();
        for (String item : ServerConfig.getProperty("sf.gateway.partners", "").split(","))
            if (item.contains(":"))
                items.put(item.substring(0, item.indexOf(':')).trim(), item.substring(item.indexOf(':') + 1).trim());
        return items;
    }

    private static String required(JsonNode node, String field) {
        if (node.path(field).asText("").isBlank())
            throw new Refusal("1010", field + " 不能为空");
        return node.path(field).asText();
    }

    private JsonNode service(String service, String partner, String checkWord, JsonNode data) {
        if ("COM_RECE_CLOUD_PRINT_WAYBILLS".equals(service))
            return print(partner, checkWord, data);
        String orderId = required(data, "orderId");
        ObjectNode order = orders.get(partner + "/" + orderId);
        if ("EXP_RECE_CREATE_ORDER".equals(service)) {
            if (order != null)
                throw new Refusal("8016", "重复下单");
            List<Integer> types = new ArrayList<>();
            for (JsonNode contact : data.path("contactInfoList")) {
                List.of("contact", "tel", "address").forEach(field -> required(contact, field));
                types.add(contact.path("contactType").asInt());
            }
            if (!types.contains(1) || !types.contains(2))
                throw new Refusal("1010", "寄件人和收件人信息不能为空");
            if (data.path("expressTypeId").asInt() <= 0)
                throw new Refusal("1010", "expressTypeId 无效");
            order = CarrierGateways.JSON.createObjectNode().put("orderId", orderId);
            // Creation here issues only the master waybill (type 1) and never reads parcelQty. SF
            // also issues the child numbers at creation when parcelQty is above 1, so in this stub
            // child numbers come only from EXP_RECE_GET_SUB_MAILNO.
            order.putArray("waybillNoInfoList").add(waybill(partner, 1));
            orders.put(partner + "/" + orderId, order);
            return order;
        }
        if (order == null)
            throw new Refusal("8018", "未获取到订单信息：订单 " + orderId + " 不存在或已取消");
        ObjectNode reply = CarrierGateways.JSON.createObjectNode().put("orderId", orderId);
        if ("EXP_RECE_GET_SUB_MAILNO".equals(service)) {
            int count = data.path("parcelQty").asInt();
            if (count < 1)
                throw new Refusal("1010", "parcelQty 必须大于 0");
            ArrayNode list = reply.putArray("waybillNoInfoList");
            for (int i = 0; i < count; i++)
                ((ArrayNode) order.get("waybillNoInfoList")).add(list.addObject().setAll(waybill(partner, 2)));
            return reply;
        }
        int dealType = data.path("dealType").asInt();
        if (dealType != 1 && dealType != 2)
            throw new Refusal("1010", "dealType 无效");
        if (dealType == 2) {
            orders.remove(partner + "/" + orderId);
            order.get("waybillNoInfoList").forEach(item -> waybills.remove(item.path("waybillNo").asText()));
        }
        return reply.put("resStatus", dealType);
    }

    private ObjectNode waybill(String partner, int type) {
        String number = CarrierGateways.number("SF");
        waybills.put(number, partner);
        return CarrierGateways.JSON.createObjectNode().put("waybillType", type).put("waybillNo", number);
    }

    /** Accepts the print of the partner's live waybills; the PDFs are pushed afterwards, as SF does for sync=false. */
    private JsonNode print(String partner, String checkWord, JsonNode data) {
        // The sync field is never read. Every call is answered without files and the PDFs are
        // pushed later, whereas SF returns the file links in the reply when sync is true.
        String template = required(data, "templateCode");
        JsonNode documents = data.path("documents");
        if (!documents.isArray() || documents.isEmpty())
            throw new Refusal("1010", "documents 不能为空");
        for (JsonNode document : documents)
            if (!partner.equals(waybills.get(document.path("masterWaybillNo").asText())))
                throw new Refusal("8017", "运单号 " + document.path("masterWaybillNo").asText() + " 不存在或已取消");
        Thread thread = new Thread(() -> documents.forEach(document -> push(document, template, checkWord)));
        thread.setDaemon(true);
        thread.start();
        return CarrierGateways.JSON.createObjectNode().put("templateCode", template).put("fileType", "pdf");
    }

    /** Pushes the waybill's PDF to the webhook, signed with the check word, until the webhook takes it (10 tries). */
    private void push(JsonNode document, String template, String checkWord) {
        String waybillNo = document.path("masterWaybillNo").asText();
        JsonNode custom = document.path("customData");
        // The PDF is a plain list of text lines, not the layout of the named template that SF
        // renders; the template code appears only as text.
        byte[] pdf = pdf(List.of("SF EXPRESS  " + template, "Waybill " + waybillNo, "Order " + custom.path("orderId").asText(),
                "Parcel " + document.path("seq").asInt() + "/" + document.path("sum").asInt(),
                "From " + custom.path("sender").path("tel").asText(), "To " + custom.path("consignee").path("tel").asText(),
                "Remark " + document.path("remark").asText()));
        String msgData = CarrierGateways.JSON.createObjectNode().put("content", Base64.getEncoder().encodeToString(pdf))
                .put("fileName", waybillNo + ".pdf").put("waybillNo", waybillNo).toString();
        // SF pushes to the address registered for the partner; here the target is always this
        // program's own form on app.port.
        String url = "http://127.0.0.1:" + ServerConfig.getProperty("app.port", "8080") + "/forms/FrmSFLaaSCloudPrint";
        for (int i = 0; i < 10; i++) {
            try {
                Thread.sleep(1000);
                String timestamp = String.valueOf(System.currentTimeMillis());
                String answer = new Curl().put("serviceCode", "COM_PUSH_CLOUD_PRINT_WAYBILLS").put("timestamp", timestamp)
                        .put("msgData", msgData)
                        .put("msgDigest", CallExpressServiceTools.getMsgDigest(msgData, timestamp, checkWord)).doPost(url);
                if (answer.contains("\"success\":\"true\""))
                    return;
                log.info("cloud print push of {} not taken: {}", waybillNo, answer);
            } catch (IOException | InterruptedException e) {
                log.warn("cloud print push of {} failed: {}", waybillNo, e.getMessage());
            }
        }
    }

    /** A one-page PDF (100 x 150 mm label) with the lines in Helvetica; characters outside ASCII print as '?'. */
    private static byte[] pdf(List<String> lines) {
        StringBuilder text = new StringBuilder("BT /F1 11 Tf 15 TL 20 390 Td");
        for (String line : lines)
            text.append(" (").append(line.replaceAll("[^\\x20-\\x7e]", "?").replaceAll("([()\\\\])", "\\\\$1")).append(") Tj T*");
        text.append(" ET");
        String[] objects = {"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 283 425] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
                "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objects.length; i++) {
            offsets.add(pdf.length());
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        offsets.forEach(offset -> pdf.append(String.format("%010d 00000 n \n", offset)));
        pdf.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref)
                .append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.US_ASCII);
    }
}
