/*
 * Sends signed requests to the SF gateway and keeps the outcome on the instance. post builds the
 * common parameters, signs msgData with the check word, picks the production or sandbox URL, and
 * parses the reply. It returns true only when there is no apiErrorMsg and apiResultCode is A1000.
 * Callers read getMessage after false and getResultData after true. Neither field is cleared by a
 * later call, so each keeps its value from an earlier post.
 */
package com.sytenix.api.shunfeng.config;

import cn.cerc.db.core.ServerConfig;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sf.csim.express.service.CallExpressServiceTools;
import com.sf.csim.express.service.HttpClientUtil;
import com.sf.csim.express.service.IServiceCodeStandard;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 丰桥平台公共接口
 */
public class SFLaaSHttpClient {
    private static final Logger log = LoggerFactory.getLogger(SFLaaSHttpClient.class);

    private final String clientCode;
    private final String checkWord;

    private String message;
    private String resultData;

    private static final ObjectMapper mapper = new ObjectMapper();
    /**
     * The server configuration is taken from the Spring context when the instance is built; it
     * decides production versus sandbox.
     */
    private ServerConfig serverConfig = SpringBean.get(ServerConfig.class);

    public SFLaaSHttpClient(String clientCode, String checkWord) {
        this.clientCode = clientCode;
        this.checkWord = checkWord;
    }

    public boolean post(IServiceCodeStandard lassService, String json) {
        // 公共参数
        try {
            Map<String, String> items = new HashMap<>();
            // The same timestamp string is sent and used in the digest, so the gateway can
            // recompute the signature from the sent fields.
            String timestamp = String.valueOf(System.currentTimeMillis());
            items.put("partnerID", clientCode);
            // Each call gets a new GUID as requestID.
            items.put("requestID", Utils.getGuid());
            items.put("serviceCode", lassService.getCode());
            items.put("timestamp", timestamp);
            items.put("msgData", json);
            items.put("msgDigest", CallExpressServiceTools.getMsgDigest(json, timestamp, checkWord));

            // URL 设置
            String apiUrl = SFLaaSConfig.API_URL_PROD;
            // A non-master server posts to the sandbox URL. The client code and check word stay
            // the ones given to the constructor.
            if (!serverConfig.isServerMaster()) {
                apiUrl = SFLaaSConfig.API_URL_BOX;
            }

            String response = HttpClientUtil.post(apiUrl, items);
            log.info("网关 {} 接口 {} 响应原始数据 {}", apiUrl, lassService.getCode(), response);
            JsonNode root = mapper.readTree(response);
            // path(...).asText("") yields "" for an absent field, so a missing error message
            // counts as no error.
            String apiErrorMsg = root.path("apiErrorMsg").asText("");
            if (!Utils.isEmpty(apiErrorMsg)) {
                this.setMessage(apiErrorMsg);
                return false;
            }
            String apiResultCode = root.path("apiResultCode").asText("");
            // A missing apiResultCode becomes "", which is not A1000, so the call fails with an
            // empty message. An unlisted code such as A2000 is reported as the raw code.
            if (!"A1000".equals(apiResultCode)) {
                this.setMessage(SFLaaSConfig.codes.getOrDefault(apiResultCode, apiResultCode));
                return false;
            }
            // The business payload is stored as raw text for the caller to parse.
            String apiResultData = root.path("apiResultData").asText("");
            log.info("{} 接口响应业务数据 {}", lassService.getCode(), apiResultData);
            this.setResultData(apiResultData);
            return true;
        } catch (UnsupportedEncodingException | JsonProcessingException e) {
            log.error(e.getMessage(), e);
            this.setMessage(e.getMessage());
            return false;
        }
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getResultData() {
        return resultData;
    }

    public void setResultData(String resultData) {
        this.resultData = resultData;
    }
}
