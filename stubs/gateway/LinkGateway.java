// Stand-in for the Cainiao LINK gateway (/gateway/link.do): checks app key, digest and fromCode, then issues or discards waybills.
package gateway;

import java.io.IOException;
import java.util.Base64;
import java.util.Map;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

import cn.cerc.db.core.ServerConfig;
import gateway.CarrierGateways.Refusal;

class LinkGateway extends CainiaoGateway {

    LinkGateway() {
        super(false);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = CarrierGateways.form(exchange);
        String content = form.getOrDefault("logistics_interface", "");
        String secret = ServerConfig.getProperty("cainiao.link.appSecret", "");
        ObjectNode reply = CarrierGateways.JSON.createObjectNode();
        try {
            if (!ServerConfig.getProperty("cainiao.link.appKey", "").equals(form.get("app_key")))
                throw new Refusal("INVALID_APP_KEY", "app_key 无效");
            if (!Base64.getEncoder().encodeToString(CarrierGateways.md5(content + secret)).equals(form.get("data_digest")))
                throw new Refusal("SIGN_CHECK_FAILURE", "data_digest 验签失败");
            // Any non-empty logistic_provider_id passes here, whereas the LINK gateway also
            // requires the token to be one the merchant has authorised for the app.
            if (form.getOrDefault("logistic_provider_id", "").isEmpty())
                throw new Refusal("INVALID_FROM_CODE", "logistic_provider_id 未授权");
            switch (form.getOrDefault("msg_type", "")) {
            case "TMS_WAYBILL_GET" -> reply.set("waybillCloudPrintResponseList", apply(parse(content), secret));
            case "TMS_WAYBILL_DISCARD" -> {
                discard(parse(content));
                reply.put("discardResult", true);
            }
            default -> throw new Refusal("INVALID_MSG_TYPE", "msg_type 无效");
            }
            reply.put("success", true);
        } catch (Refusal e) {
            reply.removeAll().put("success", false).put("errorCode", e.code).put("errorMsg", e.getMessage());
        }
        CarrierGateways.reply(exchange, reply.toString());
    }
}
