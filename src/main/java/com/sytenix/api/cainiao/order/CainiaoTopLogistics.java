/*
 * Applies for and cancels Cainiao electronic waybills through the Taobao TOP client from
 * CainiaoTopConfig, passing the stored session on every execute call. send copies the sender,
 * recipient, order numbers and template URL from the DataSet head, and one item from each detail
 * row, into a WaybillCloudPrintApplyNewRequest, then wraps it in a CainiaoWaybillIiGetRequest.
 * When a returned module matches TBNo_, it keeps that module's waybill code and print data, plus
 * the request JSON, for getFastMail, getTemplate and getBuildText. An unsuccessful response, no
 * matching module or an ApiException returns false with its text in getMessage. Compared with
 * CainiaoLinkLogistics it also sends the seller userid and the recipient oaid and tid.
 */
package com.sytenix.api.cainiao.order;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.tool.JsonTool;

import com.sytenix.admin.ILogisticsRequest;
import com.sytenix.api.cainiao.config.CainiaoTopConfig;
import com.taobao.api.ApiException;
import com.taobao.api.TaobaoClient;
import com.taobao.api.request.CainiaoWaybillIiCancelRequest;
import com.taobao.api.request.CainiaoWaybillIiGetRequest;
import com.taobao.api.request.CainiaoWaybillIiGetRequest.AddressDto;
import com.taobao.api.request.CainiaoWaybillIiGetRequest.Item;
import com.taobao.api.request.CainiaoWaybillIiGetRequest.OrderInfoDto;
import com.taobao.api.request.CainiaoWaybillIiGetRequest.PackageInfoDto;
import com.taobao.api.request.CainiaoWaybillIiGetRequest.RecipientInfoDto;
import com.taobao.api.request.CainiaoWaybillIiGetRequest.TradeOrderInfoDto;
import com.taobao.api.request.CainiaoWaybillIiGetRequest.UserInfoDto;
import com.taobao.api.request.CainiaoWaybillIiGetRequest.WaybillCloudPrintApplyNewRequest;
import com.taobao.api.response.CainiaoWaybillIiCancelResponse;
import com.taobao.api.response.CainiaoWaybillIiGetResponse;
import com.taobao.api.response.CainiaoWaybillIiGetResponse.WaybillCloudPrintResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import site.diteng.common.admin.other.OrderChannel;

public class CainiaoTopLogistics implements ILogisticsRequest {
    private static final Logger log = LoggerFactory.getLogger(CainiaoTopLogistics.class);

    // 结果消息
    private String message;
    // 快递单号
    private String fastMail;
    // 打印内容
    private String template;
    // 请求参数
    private String buildText;

    // session和userId
    private String session;
    /**
     * session authenticates every TOP execute call, and userid is sent as the seller id on each
     * trade order; both can be changed through their setters, which affects later calls.
     */
    private Long userid;

    public CainiaoTopLogistics(String session, Long userid) {
        this.session = session;
        this.userid = userid;
    }

    /**
     * Follows the same steps as the PAC-based send, but wraps the apply request in
     * CainiaoWaybillIiGetRequest and turns both an unsuccessful response and an ApiException into
     * false with message set.
     */
    @Override
    public boolean send(DataSet dataSet) {
        // TBNo_ is logged before any other field is read; the same value later becomes objectId,
        // which returned modules must match.
        log.info("订单数据 {}", dataSet.head().getString("TBNo_"));
        TaobaoClient client = CainiaoTopConfig.getClient();
        WaybillCloudPrintApplyNewRequest waybill = new WaybillCloudPrintApplyNewRequest();
        DataRow headIn = dataSet.head();
        waybill.setCpCode(headIn.getString("LogisticsCode_"));
        UserInfoDto sender = new UserInfoDto();
        waybill.setSender(sender);
        sender.setName(headIn.getString("UserName_"));// 发件人名称
        sender.setMobile(headIn.getString("Mobile_"));// 发件人移动电话
        AddressDto senderAddress = new AddressDto();
        sender.setAddress(senderAddress);
        senderAddress.setProvince(headIn.getString("ProvinceName"));// 发件人省份
        senderAddress.setCity(headIn.getString("CityName"));// 发件人城市名称
        senderAddress.setDistrict(headIn.getString("ExpAreaName"));// 发件人区、县
        senderAddress.setDetail(headIn.getString("Address"));// 发件人详细地址

        List<TradeOrderInfoDto> tradeList = new ArrayList<TradeOrderInfoDto>();
        waybill.setTradeOrderInfoDtos(tradeList);
        TradeOrderInfoDto tradeOrderInfo = new TradeOrderInfoDto();
        tradeList.add(tradeOrderInfo);
        String objectId = headIn.getString("TBNo_");// 获取面单对应的唯一ID
        tradeOrderInfo.setObjectId(objectId);
        // Unlike the PAC request, the seller userid is included with the trade order.
        tradeOrderInfo.setUserId(this.userid);// 商家Id
        tradeOrderInfo.setTemplateUrl(headIn.getString("TemplateUrl_"));// 自定义模板的url地址
        OrderInfoDto orderInfo = new OrderInfoDto();
        tradeOrderInfo.setOrderInfo(orderInfo);

        String orderChannel = headIn.getString("OrderChannel_");
        // Empty and DITENG channels are both sent as TB; other values pass through unchanged.
        if ("".equals(orderChannel))
            orderChannel = OrderChannel.TB.name();
        if (OrderChannel.DITENG.name().equals(orderChannel))
            orderChannel = OrderChannel.TB.name();// TB表示淘宝
        orderInfo.setOrderChannelsType(orderChannel);// TB表示淘宝

        // 交易订单列表
        ArrayList<String> orderList = new ArrayList<String>();
        String manageNo = headIn.getString("ManageNo_");// 订单号
        if (Utils.isEmpty(manageNo))
            manageNo = headIn.getString("TBNo_");// 订单号
        // Escaped because split takes a regex; "T1|T2" gives two trade order numbers, while a
        // ManageNo_ without '|' gives one.
        String[] orders = manageNo.split("\\|");
        orderList.addAll(Arrays.asList(orders));
        orderInfo.setTradeOrderList(orderList);// 设置淘宝订单号

        // create items and package info
        PackageInfoDto packageInfo = new PackageInfoDto();
        // The package and its item list are attached before they are filled, so the rows added
        // below are what the request carries.
        tradeOrderInfo.setPackageInfo(packageInfo);
        ArrayList<Item> items = new ArrayList<Item>();
        packageInfo.setItems(items);
        // Rewinds the cursor so every detail row yields one Item; Num_ is read as an int and
        // widened to long for this API's count field.
        dataSet.first();
        while (dataSet.fetch()) {
            Item item = new Item();
            item.setName(dataSet.getString("Desc_"));
            item.setCount((long) dataSet.getInt("Num_"));
            items.add(item);
        }

        RecipientInfoDto receientInfo = new RecipientInfoDto();
        tradeOrderInfo.setRecipient(receientInfo);
        receientInfo.setName(headIn.getString("Contact_"));
        receientInfo.setMobile(headIn.getString("Tel_"));
        // The recipient also carries QimenOaid_ as oaid and the unsplit manageNo as tid, so for
        // "T1|T2" the tid is the whole string "T1|T2".
        receientInfo.setOaid(headIn.getString("QimenOaid_"));
        receientInfo.setTid(manageNo);
        AddressDto recipientAddress = new AddressDto();
        receientInfo.setAddress(recipientAddress);
        recipientAddress.setProvince(headIn.getString("Area1_"));
        recipientAddress.setCity(headIn.getString("Area2_"));
        recipientAddress.setDistrict(headIn.getString("Area3_"));
        recipientAddress.setTown(headIn.getString("Area4_"));
        recipientAddress.setDetail(headIn.getString("Area5_"));

        // The apply DTO travels as the param of CainiaoWaybillIiGetRequest, and the wrapper's JSON
        // is what ends up in buildText.
        CainiaoWaybillIiGetRequest request = new CainiaoWaybillIiGetRequest();
        request.setParamWaybillCloudPrintApplyNewRequest(waybill);
        log.warn("获取面单请求 {}", JsonTool.toJson(request));

        // 申请电子面单
        try {
            // execute declares ApiException, which is caught below; an unsuccessful response is
            // reported through subCode and subMsg instead.
            CainiaoWaybillIiGetResponse rsp = client.execute(request, this.session);
            log.info("获取面单响应 {}", JsonTool.toJson(rsp));
            if (!rsp.isSuccess()) {
                // 第三方请求失败的情况
                log.warn("errorCode: {}, errorMessage: {}", rsp.getSubCode(), rsp.getSubMsg());
                setMessage(rsp.getSubMsg());
                return false;
            }

            // A successful response with null or empty modules still counts as a failure, reported
            // with the generic localized message.
            List<WaybillCloudPrintResponse> modules = rsp.getModules();
            if (modules == null || modules.isEmpty()) {
                log.warn("获取电子面单失败");
                setMessage(Lang.as("获取电子面单失败"));
                return false;
            }
            // Several modules are only logged; the matching loop decides which waybill is stored.
            if (modules.size() > 1) {
                log.warn("订单号 {} 取到了{}张电子面单", objectId, modules.size());
            }
            // Only modules whose objectId equals TBNo_ are kept, and if several match, the last
            // one wins. If none match, send returns false with the message set.
            boolean matched = false;
            for (WaybillCloudPrintResponse module : modules) {
                if (!objectId.equals(module.getObjectId())) {
                    log.warn("电子面单 请求id {} 与参数传入时id {} 不相同", module.getObjectId(), objectId);
                    continue;
                }
                log.info("top电子面单: {}", module.getWaybillCode());
                log.info("top打印内容: {}", module.getPrintData());
                this.setFastMail(module.getWaybillCode());
                this.setTemplate(module.getPrintData());
                matched = true;
            }
            if (!matched) {
                log.warn("获取电子面单失败");
                setMessage(Lang.as("获取电子面单失败"));
                return false;
            }
        } catch (ApiException e) {
            log.error(e.getMessage(), e);
            setMessage(e.getMessage());
            return false;
        }
        // Reached only after a matching module was stored, so buildText describes the request
        // behind the current fastMail.
        this.setBuildText(JsonTool.toJson(request));
        return true;
    }

    /**
     * Cancels waybill FastMail_ of carrier LogisticsCode_ with the stored session. An unsuccessful
     * response logs subCode and subMsg and returns false, as does an ApiException, whose text
     * becomes message.
     */
    @Override
    public boolean cancel(DataRow record) {
        try {
            TaobaoClient client = CainiaoTopConfig.getClient();
            CainiaoWaybillIiCancelRequest request = new CainiaoWaybillIiCancelRequest();
            request.setCpCode(record.getString("LogisticsCode_"));// 物流公司编码
            request.setWaybillCode(record.getString("FastMail_"));// 电子面单号
            CainiaoWaybillIiCancelResponse response = client.execute(request, this.session);
            if (!response.isSuccess()) {
                log.warn("errorCode: {}, errorMessage: {}", response.getSubCode(), response.getSubMsg());
                setMessage(response.getSubMsg());
                return false;
            }
            log.info("取消面单 {}", response.getBody());
            return true;
        } catch (ApiException e) {
            log.error(e.getMessage(), e);
            setMessage(e.getMessage());
            return false;
        }
    }

    /**
     * message is set only on failure and never cleared, so it may still show an earlier error
     * after a success.
     */
    @Override
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public String getFastMail() {
        return fastMail;
    }

    public void setFastMail(String fastMail) {
        this.fastMail = fastMail;
    }

    @Override
    public String getTemplate() {
        return template;
    }

    public void setTemplate(String template) {
        this.template = template;
    }

    @Override
    public String getBuildText() {
        return buildText;
    }

    public void setBuildText(String buildText) {
        this.buildText = buildText;
    }

    public String getSession() {
        return session;
    }

    /**
     * Replacing the session affects every later send and cancel on this instance.
     */
    public void setSession(String session) {
        this.session = session;
    }

    public Long getUserid() {
        return userid;
    }

    /**
     * Replacing userid changes the seller id sent by later send calls; cancel does not use it.
     */
    public void setUserid(Long userid) {
        this.userid = userid;
    }

}
