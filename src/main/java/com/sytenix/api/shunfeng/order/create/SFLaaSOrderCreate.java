/*
 * Posts a JSON order body under the create-order service code, checks the success flag in the
 * response envelope, and on success stores msgData as JSON text along with the first waybill
 * number found in it. Failures from the HTTP post, from a false success flag (errorCode plus
 * errorMsg) or from parsing all return false with message set. On success the response body is
 * parsed twice: once here and once inside decodeFastMail. SFLaaSLogisticsRequest.send reads
 * getData and getFastMail only after create returned true.
 */
package com.sytenix.api.shunfeng.order.create;

import cn.cerc.db.core.Utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sytenix.api.shunfeng.config.ISFLaaSService;
import com.sytenix.api.shunfeng.config.SFLaaSHttpClient;
import com.sf.csim.express.service.code.ExpressServiceCodeEnum;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SFLaaSOrderCreate implements ISFLaaSService {
    private static final Logger log = LoggerFactory.getLogger(SFLaaSOrderCreate.class);

    private final String clientCode;
    private final String checkWord;

    private String message;
    private String data;

    /**
     * First non-empty waybill number from the last successful create; stays null after a failed
     * call.
     */
    private String fastMail;

    private final static ObjectMapper mapper = new ObjectMapper();

    public SFLaaSOrderCreate(String clientCode, String checkWord) {
        this.clientCode = clientCode;
        this.checkWord = checkWord;
    }

    @Override
    public boolean create(String json) {

        SFLaaSHttpClient httpClient = new SFLaaSHttpClient(clientCode, checkWord);
        boolean result = httpClient.post(ExpressServiceCodeEnum.EXP_RECE_CREATE_ORDER, json);
        if (!result) {
            setMessage(httpClient.getMessage());
            return false;
        }

        String apiResultData = httpClient.getResultData();
        log.info("创建面单apiResultData {}", apiResultData);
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
            // Passes the full response body, not msgData, because decodeFastMail walks from the
            // root into msgData itself.
            String fastMail = this.decodeFastMail(apiResultData);
            setFastMail(fastMail);
            return true;
        } catch (JsonProcessingException e) {
            log.error(e.getMessage(), e);
            setMessage(e.getMessage());
            return false;
        }
    }

    /**
     * Returns the first non-empty waybillNo in msgData.waybillNoInfoList, or "" when the input is
     * empty, the path is missing (path yields a missing node, so isArray is false) or the JSON
     * cannot be parsed. Example: with entries whose waybillNo values are "" and "A", the first
     * pass sets "", the second sets "A", and a third entry would hit the break.
     */
    public String decodeFastMail(String json) {
        String value = "";
        if (Utils.isEmpty(json)) {
            return value;
        }

        try {
            JsonNode rootNode = new ObjectMapper().readTree(json);
            JsonNode waybillNoInfoListNode = rootNode.path("msgData").path("waybillNoInfoList");

            if (waybillNoInfoListNode.isArray()) {
                for (JsonNode waybillNo : waybillNoInfoListNode) {
                    // The check comes before the assignment, so an empty waybillNo does not stop
                    // the loop; it ends on the pass after the first non-empty value.
                    if (!Utils.isEmpty(value))
                        break;

                    value = waybillNo.get("waybillNo").asText();
                }
            }
        } catch (JsonProcessingException e) {
            log.error(e.getMessage(), e);
        }
        return value;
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

    public String getFastMail() {
        return fastMail;
    }

    public void setFastMail(String fastMail) {
        this.fastMail = fastMail;
    }
}
