// Stand-in for the carriers' gateways: one HTTP server on 127.0.0.1 serving Cainiao TOP, Cainiao LINK and SF.
package gateway;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Stream;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import cn.cerc.db.core.ServerConfig;

public class CarrierGateways {
    static final ObjectMapper JSON = new ObjectMapper();
    // waybill numbers of all three gateways: 13 digits, counted on from the start time
    private static final AtomicLong NUMBER = new AtomicLong(System.currentTimeMillis());

    /** Starts the gateways when a carrier URL setting points at this machine; a free port is named to the settings. */
    public static void start() throws IOException {
        if (Stream.of("cainiao.top.url", "cainiao.link.url", "sf.api.url.prod", "sf.api.url.box")
                .noneMatch(key -> ServerConfig.getProperty(key, "").startsWith("http://127.0.0.1:")))
            return;
        int port = Integer.parseInt(ServerConfig.getProperty("carrier.gateway.port", "0"));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/router/rest", new TopGateway());
        server.createContext("/gateway/link.do", new LinkGateway());
        server.createContext("/std/service", new SfGateway());
        server.start();
        // With port 0 a free port is bound, and only the port actually bound is written back, as a
        // system property.
        System.setProperty("carrier.gateway.port", String.valueOf(server.getAddress().getPort()));
    }

    static String number(String prefix) {
        return prefix + NUMBER.incrementAndGet();
    }

    static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return form;
    }

    static void reply(HttpExchange exchange, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    static byte[] md5(String text) {
        try {
            return MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A call the gateway refuses: its error code and message. */
    static class Refusal extends RuntimeException {
        final String code;

        Refusal(String code, String message) {
            super(message);
            this.code = code;
        }
    }
}
