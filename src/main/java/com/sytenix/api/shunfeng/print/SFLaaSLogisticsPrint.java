/*
 * Builds the cloud print request for one SF waybill, posts it through SFLaaSHttpClient and turns
 * each failure into a WorkingException. A failed post raises the client's message, a reply whose
 * success is not true raises its errorCode and errorMsg, and unreadable reply data raises the
 * parser's message. The job is asked for with sync false, so a normal return only means SF
 * accepted it.
 */
package com.sytenix.api.shunfeng.print;

import cn.cerc.db.tool.JsonTool;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sf.csim.express.service.code.ExpressServiceCodeEnum;
import com.sytenix.api.shunfeng.config.SFLaaSHttpClient;
import com.sytenix.api.shunfeng.order.create.SFLaaSOrderCreateRequest.ContactInfo;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import site.diteng.common.admin.other.exception.WorkingException;

/**
 * Asks SF cloud printing (COM_RECE_CLOUD_PRINT_WAYBILLS, asynchronous) to render a waybill; SF then pushes the PDF
 * to FrmSFLaaSCloudPrint.
 */
public class SFLaaSLogisticsPrint {
    private static final Logger log = LoggerFactory.getLogger(SFLaaSLogisticsPrint.class);
    /**
     * This one ObjectMapper is shared by every instance and used only to read replies.
     */
    private static final ObjectMapper mapper = new ObjectMapper();

    private final String clientCode;
    private final String checkWord;

    public SFLaaSLogisticsPrint(String clientCode, String checkWord) {
        this.clientCode = clientCode;
        this.checkWord = checkWord;
    }

    /**
     * templateUrl is sent as templateCode. The request holds a single document numbered seq 1 of
     * sum parcelQty.
     */
    public void callCloudPrint(String orderId, String waybillNo, ContactInfo sender, ContactInfo consignee, int parcelQty,
            String remark, String templateUrl) throws WorkingException {
        // LinkedHashMap keeps the keys in the order they are put, so the JSON follows that order.
        Map<String, Object> customData = new LinkedHashMap<>();
        customData.put("orderId", orderId);
        customData.put("sender", sender);
        customData.put("consignee", consignee);
        Map<String, Object> document = new LinkedHashMap<>();
        document.put("masterWaybillNo", waybillNo);
        document.put("seq", 1);
        document.put("sum", parcelQty);
        document.put("remark", remark);
        document.put("customData", customData);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("templateCode", templateUrl);
        data.put("version", "2.0");
        data.put("fileType", "pdf");
        // With sync false the PDF does not come back in this reply.
        data.put("sync", false);
        data.put("documents", List.of(document));
        String json = JsonTool.toJson(data);

        SFLaaSHttpClient httpClient = new SFLaaSHttpClient(clientCode, checkWord);
        if (!httpClient.post(ExpressServiceCodeEnum.COM_RECE_CLOUD_PRINT_WAYBILLS, json))
            throw new WorkingException(httpClient.getMessage());
        try {
            // path gives a missing node for an absent key, and a missing node reads as false, so a
            // reply without success is refused too.
            JsonNode resultData = mapper.readTree(httpClient.getResultData());
            if (!resultData.path("success").asBoolean())
                throw new WorkingException(String.format("errorCode: %s, errorMsg: %s",
                        resultData.path("errorCode").asText(), resultData.path("errorMsg").asText()));
        } catch (JsonProcessingException e) {
            throw new WorkingException(e.getMessage());
        }
        log.info("顺丰云打印 订单 {} 面单 {} 已提交", orderId, waybillNo);
    }
}
