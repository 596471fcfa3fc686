/*
 * Posts a caller-built JSON body under the sub-waybill service code and reads the response
 * envelope in the same way as order creation. create returns false with message set on an HTTP
 * failure, on a false success flag (errorCode plus errorMsg) or on a parse error. On success it
 * only stores msgData as JSON text; no waybill numbers are extracted, so callers must read them
 * from getData.
 */
package com.sytenix.api.shunfeng.order.create;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sytenix.api.shunfeng.config.ISFLaaSService;
import com.sytenix.api.shunfeng.config.SFLaaSHttpClient;
import com.sf.csim.express.service.code.ExpressServiceCodeEnum;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SFLaaSSubOrderCreate implements ISFLaaSService {
    private static final Logger log = LoggerFactory.getLogger(SFLaaSSubOrderCreate.class);

    private final String clientCode;
    private final String checkWord;

    private String message;
    private String data;

    private final static ObjectMapper mapper = new ObjectMapper();

    public SFLaaSSubOrderCreate(String clientCode, String checkWord) {
        this.clientCode = clientCode;
        this.checkWord = checkWord;
    }

    @Override
    public boolean create(String json) {

        // Each call builds its own HTTP client; message and data hold only what the most recent
        // call set.
        SFLaaSHttpClient httpClient = new SFLaaSHttpClient(clientCode, checkWord);
        boolean result = httpClient.post(ExpressServiceCodeEnum.EXP_RECE_GET_SUB_MAILNO, json);
        if (!result) {
            setMessage(httpClient.getMessage());
            return false;
        }

        String apiResultData = httpClient.getResultData();
        log.info("创建子单 apiResultData {}", apiResultData);
        try {
            JsonNode resultData = mapper.readTree(apiResultData);
            boolean success = resultData.get("success").asBoolean();
            if (!success) {
                String errorMessage = resultData.get("errorMsg").asText();
                String errorCode = resultData.get("errorCode").asText();
                setMessage(String.format("errorCode: %s, errorMsg: %s", errorCode, errorMessage));
                return false;
            }

            // 获取实际返回数据
            String msgData = resultData.get("msgData").toString();
            setData(msgData);
            return true;
        } catch (JsonProcessingException e) {
            log.error(e.getMessage(), e);
            setMessage(e.getMessage());
            return false;
        }
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
