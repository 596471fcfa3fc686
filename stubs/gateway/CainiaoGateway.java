// Stand-in for the Cainiao gateways' waybill book: issues waybills with print data for an apply request, discards what it issued.
package gateway;

import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpHandler;

import gateway.CarrierGateways.Refusal;

abstract class CainiaoGateway implements HttpHandler {
    private static final List<String> SENDER = List.of("sender.name", "sender.address.province", "sender.address.city",
            "sender.address.detail");
    private static final List<String> ORDER = List.of("objectId", "templateUrl", "recipient.name", "recipient.mobile",
            "recipient.address.province", "recipient.address.city", "recipient.address.detail");
    // waybill code -> cp code of the waybills issued and not discarded
    private final Map<String, String> issued = new ConcurrentHashMap<>();
    private final boolean snake;

    /** TOP writes its JSON keys in snake case, LINK in camel case. */
    CainiaoGateway(boolean snake) {
        this.snake = snake;
    }

    String key(String camel) {
        return snake ? camel.replaceAll("([A-Z])", "_$1").toLowerCase() : camel;
    }

    JsonNode parse(String text) {
        try {
            return CarrierGateways.JSON.readTree(text == null ? "" : text);
        } catch (JsonProcessingException e) {
            throw new Refusal("isv.invalid-parameter", "请求内容不是合法的 JSON");
        }
    }

    /** The non-empty text at the dotted path, else the call is refused. */
    String text(JsonNode node, String path) {
        JsonNode item = node;
        StringBuilder name = new StringBuilder();
        for (String part : path.split("\\.")) {
            item = item.path(key(part));
            name.append(name.isEmpty() ? "" : ".").append(key(part));
        }
        if (item.asText("").isBlank())
            throw new Refusal("isv.missing-parameter", "缺少必填参数 " + name);
        return item.asText();
    }

    /** One waybill per trade order, each with its print data; nothing is issued when any order is malformed. */
    ArrayNode apply(JsonNode request, String secret) {
        String cpCode = text(request, "cpCode");
        SENDER.forEach(path -> text(request, path));
        JsonNode orders = request.path(key("tradeOrderInfoDtos"));
        if (!orders.isArray() || orders.isEmpty())
            throw new Refusal("isv.missing-parameter", "缺少必填参数 " + key("tradeOrderInfoDtos"));
        orders.forEach(order -> ORDER.forEach(path -> text(order, path)));
        ArrayNode modules = CarrierGateways.JSON.createArrayNode();
        for (JsonNode order : orders) {
            String code = CarrierGateways.number(cpCode);
            issued.put(code, cpCode);
            ObjectNode data = CarrierGateways.JSON.createObjectNode().put("cpCode", cpCode).put("waybillCode", code);
            data.set("sender", request.get(key("sender")));
            data.set("recipient", order.get("recipient"));
            data.set("packageInfo", order.path(key("packageInfo")));
            ObjectNode print = CarrierGateways.JSON.createObjectNode();
            print.set("data", data);
            print.put("signature", "MD:" + Base64.getEncoder().encodeToString(CarrierGateways.md5(data + secret)));
            print.put("templateURL", text(order, "templateUrl"));
            modules.addObject().put(key("objectId"), text(order, "objectId")).put(key("waybillCode"), code)
                    .put(key("printData"), print.toString());
        }
        return modules;
    }

    void discard(JsonNode request) {
        String code = text(request, "waybillCode");
        if (!issued.remove(code, text(request, "cpCode")))
            throw new Refusal("isv.waybill-not-exist", String.format("电子面单 %s 不存在或已取消", code));
    }
}
