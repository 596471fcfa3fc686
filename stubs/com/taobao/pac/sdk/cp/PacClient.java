// Stand-in for the LINK SDK's client: posts the JSON message with its digest as a form to the gateway URL and reads the JSON reply.
package com.taobao.pac.sdk.cp;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import cn.cerc.db.core.Curl;

public class PacClient {
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .setVisibility(PropertyAccessor.ALL, Visibility.NONE)
            .setVisibility(PropertyAccessor.FIELD, Visibility.ANY)
            .setSerializationInclusion(JsonInclude.Include.NON_NULL)
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
    private final String appKey;
    private final String secretKey;
    private final String serverUrl;

    public PacClient(String appKey, String secretKey, String serverUrl) {
        this.appKey = appKey;
        this.secretKey = secretKey;
        this.serverUrl = serverUrl;
    }

    /** A transport or reply failure comes back as an unsuccessful reply carrying the cause. */
    public <T extends ResponseDataObject> T send(RequestDataObject<T> request, SendSysParams params) {
        try {
            String content = MAPPER.writeValueAsString(request);
            byte[] md5 = MessageDigest.getInstance("MD5").digest((content + secretKey).getBytes(StandardCharsets.UTF_8));
            String body = new Curl().put("msg_type", request.msgType)
                    .put("app_key", appKey)
                    .put("logistic_provider_id", params.getFromCode())
                    .put("logistics_interface", content)
                    .put("data_digest", Base64.getEncoder().encodeToString(md5))
                    .doPost(serverUrl);
            return MAPPER.readValue(body, request.responseClass);
        } catch (IOException | NoSuchAlgorithmException e) {
            try {
                T response = request.responseClass.getDeclaredConstructor().newInstance();
                response.fail(e.getClass().getSimpleName(), e.getMessage());
                return response;
            } catch (ReflectiveOperationException ex) {
                throw new IllegalStateException(ex);
            }
        }
    }
}
