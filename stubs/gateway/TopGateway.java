// Stand-in for the Cainiao TOP gateway (/router/rest): checks app key, signature and session, then searches, issues and cancels waybills.
package gateway;

import java.io.IOException;
import java.util.HexFormat;
import java.util.Map;
import java.util.TreeMap;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

import cn.cerc.db.core.ServerConfig;
import gateway.CarrierGateways.Refusal;

class TopGateway extends CainiaoGateway {

    TopGateway() {
        super(true);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = CarrierGateways.form(exchange);
        String method = form.getOrDefault("method", "");
        ObjectNode reply = CarrierGateways.JSON.createObjectNode();
        try {
            reply.set(method.replace('.', '_') + "_response", call(form, method));
        } catch (Refusal e) {
            reply.putObject("error_response").put("code", 15).put("msg", "Remote service error").put("sub_code", e.code)
                    .put("sub_msg", e.getMessage());
        }
        CarrierGateways.reply(exchange, reply.toString());
    }

    private JsonNode call(Map<String, String> form, String method) {
        String secret = ServerConfig.getProperty("cainiao.top.appSecret", "");
        if (!ServerConfig.getProperty("cainiao.top.appKey", "").equals(form.get("app_key")))
            throw new Refusal("isv.invalid-app-key", "Invalid app Key");
        StringBuilder text = new StringBuilder(secret);
        new TreeMap<>(form).forEach((key, value) -> text.append("sign".equals(key) ? "" : key + value));
        // The stub always checks an MD5 signature and ignores sign_method, while TOP also accepts
        // HMAC signing; it also does not check the request timestamp, which TOP does.
        if (!HexFormat.of().withUpperCase().formatHex(CarrierGateways.md5(text + secret)).equals(form.get("sign")))
            throw new Refusal("isv.invalid-signature", "Invalid signature");
        // Only an empty session is refused here; the real TOP gateway also refuses a session that
        // is not a valid authorization for the app.
        if (form.getOrDefault("session", "").isEmpty())
            throw new Refusal("isv.invalid-session", "Invalid session");
        JsonNode params = CarrierGateways.JSON.valueToTree(form);
        ObjectNode result = CarrierGateways.JSON.createObjectNode();
        switch (method) {
        case "cainiao.waybill.ii.search" ->
            result.putArray("waybill_apply_subscription_cols").addObject().put("cp_code", text(params, "cpCode"));
        case "cainiao.waybill.ii.get" ->
            result.set("modules", apply(parse(form.get("param_waybill_cloud_print_apply_new_request")), secret));
        case "cainiao.waybill.ii.cancel" -> {
            discard(params);
            result.put("cancel_result", true);
        }
        default -> throw new Refusal("isv.invalid-method", "Invalid method " + method);
        }
        return result;
    }
}
