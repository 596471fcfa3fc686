// Stand-in for the TOP SDK's client: posts the signed call as a form to the gateway URL and reads its JSON reply.
package com.taobao.api;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HexFormat;
import java.util.Map;
import java.util.TreeMap;

import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;

import cn.cerc.db.core.Curl;

/**
 * In this stub TaobaoClient is a class that is built with the gateway URL, app key and secret, and
 * it signs and posts each call itself. In the TOP SDK, TaobaoClient is an interface, and that same
 * constructor belongs to DefaultTaobaoClient, which implements it.
 */
public class TaobaoClient {
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .setPropertyNamingStrategy(PropertyNamingStrategies.SNAKE_CASE)
            .setVisibility(PropertyAccessor.ALL, Visibility.NONE)
            .setVisibility(PropertyAccessor.FIELD, Visibility.ANY)
            .setSerializationInclusion(JsonInclude.Include.NON_NULL)
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
    private final String serverUrl;
    private final String appKey;
    private final String appSecret;

    public TaobaoClient(String serverUrl, String appKey, String appSecret) {
        this.serverUrl = serverUrl;
        this.appKey = appKey;
        this.appSecret = appSecret;
    }

    public <T extends TaobaoResponse> T execute(TaobaoRequest<T> request, String session) throws ApiException {
        Map<String, String> params = new TreeMap<>();
        params.put("method", request.apiMethod);
        params.put("app_key", appKey);
        params.put("session", session == null ? "" : session);
        params.put("timestamp", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
        params.put("format", "json");
        params.put("v", "2.0");
        params.put("sign_method", "md5");
        try {
            for (Map.Entry<String, JsonNode> item : MAPPER.valueToTree(request).properties())
                params.put(item.getKey(), item.getValue().isTextual() ? item.getValue().asText() : item.getValue().toString());
            StringBuilder text = new StringBuilder(appSecret);
            params.forEach((k, v) -> text.append(k).append(v));
            text.append(appSecret);
            byte[] md5 = MessageDigest.getInstance("MD5").digest(text.toString().getBytes(StandardCharsets.UTF_8));
            params.put("sign", HexFormat.of().withUpperCase().formatHex(md5));

            Curl curl = new Curl();
            params.forEach(curl::put);
            String body = curl.doPost(serverUrl);
            JsonNode root = MAPPER.readTree(body);
            JsonNode node = root.has("error_response") ? root.get("error_response")
                    : root.get(request.apiMethod.replace('.', '_') + "_response");
            if (node == null)
                throw new ApiException("unexpected gateway reply: " + body);
            T response = MAPPER.treeToValue(node, request.responseClass);
            response.body = body;
            return response;
        } catch (IOException | NoSuchAlgorithmException e) {
            throw new ApiException(e);
        }
    }
}
