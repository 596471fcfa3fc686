/*
 * Posts a JSON body under the order-update service code and reads the JSON envelope that comes
 * back. create returns false with message set when the HTTP post fails, when success is false
 * (message then joins errorCode and errorMsg), or when the body cannot be parsed. On success, data
 * holds msgData written back out as JSON text. DealType supplies the numeric action that the
 * caller puts into the request; SFLaaSLogisticsRequest.cancel uses 取消, which gives 2.
 */
package com.sytenix.api.shunfeng.order.cancel;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sytenix.api.shunfeng.config.ISFLaaSService;
import com.sytenix.api.shunfeng.config.SFLaaSHttpClient;
import com.sf.csim.express.service.code.ExpressServiceCodeEnum;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SFLaaSOrderCancel implements ISFLaaSService {
    private static final Logger log = LoggerFactory.getLogger(SFLaaSOrderCancel.class);

    private final String clientCode;
    private final String checkWord;

    private String message;
    private String data;

    public enum DealType {
        确认(1),
        取消(2),
        ;
        private int action;

        public int getAction() {
            return action;
        }

        DealType(int i) {
            this.action = i;
        }
    }

    private static final ObjectMapper mapper = new ObjectMapper();

    public SFLaaSOrderCancel(String clientCode, String checkWord) {
        this.clientCode = clientCode;
        this.checkWord = checkWord;
    }

    @Override
    public boolean create(String json) {

        // A new HTTP client is built for each call from this instance's credentials; message and
        // data are replaced only on the paths that set them.
        SFLaaSHttpClient httpClient = new SFLaaSHttpClient(clientCode, checkWord);
        boolean result = httpClient.post(ExpressServiceCodeEnum.EXP_RECE_UPDATE_ORDER, json);
        if (!result) {
            setMessage(httpClient.getMessage());
            return false;
        }

        String apiResultData = httpClient.getResultData();
        log.info("取消面单apiResultData {}", apiResultData);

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
