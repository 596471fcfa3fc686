/*
 * Applies for a Cainiao electronic waybill through the PAC client (TMS_WAYBILL_GET) and discards
 * one (TMS_WAYBILL_DISCARD), implementing ILogisticsRequest. send reads the sender, recipient,
 * order numbers and template URL from the DataSet head, and one item from each detail row. It
 * sends the request with the token as fromCode and keeps the returned waybill code, print data and
 * request JSON in fields that getFastMail, getTemplate and getBuildText read back. A rejected
 * request, an empty result or an unmatched waybill returns false and leaves its text in
 * getMessage. Fields are never reset between calls, so results should be read only after a true
 * return.
 */
package com.sytenix.api.cainiao.order;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.log.KnowallException;
import cn.cerc.db.tool.JsonTool;

import com.sytenix.admin.ILogisticsRequest;
import com.sytenix.api.cainiao.config.CainiaoLinkConfig;
import com.taobao.pac.sdk.cp.PacClient;
import com.taobao.pac.sdk.cp.SendSysParams;
import com.taobao.pac.sdk.cp.dataobject.request.TMS_WAYBILL_DISCARD.TmsWaybillDiscardRequest;
import com.taobao.pac.sdk.cp.dataobject.request.TMS_WAYBILL_GET.AddressDto;
import com.taobao.pac.sdk.cp.dataobject.request.TMS_WAYBILL_GET.Item;
import com.taobao.pac.sdk.cp.dataobject.request.TMS_WAYBILL_GET.OrderInfoDto;
import com.taobao.pac.sdk.cp.dataobject.request.TMS_WAYBILL_GET.PackageInfoDto;
import com.taobao.pac.sdk.cp.dataobject.request.TMS_WAYBILL_GET.TmsWaybillGetRequest;
import com.taobao.pac.sdk.cp.dataobject.request.TMS_WAYBILL_GET.TradeOrderInfoDto;
import com.taobao.pac.sdk.cp.dataobject.request.TMS_WAYBILL_GET.UserInfoDto;
import com.taobao.pac.sdk.cp.dataobject.response.TMS_WAYBILL_DISCARD.TmsWaybillDiscardResponse;
import com.taobao.pac.sdk.cp.dataobject.response.TMS_WAYBILL_GET.TmsWaybillGetResponse;
import com.taobao.pac.sdk.cp.dataobject.response.TMS_WAYBILL_GET.WaybillCloudPrintResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import site.diteng.common.admin.other.OrderChannel;

public class CainiaoLinkLogistics implements ILogisticsRequest {
    private static final Logger log = LoggerFactory.getLogger(CainiaoLinkLogistics.class);

    // 结果消息
    private String message;
    // 快递单号
    private String fastMail;
    // 打印内容
    private String template;
    // 请求参数
    private String buildText;

    // appToken和appName
    private final String token;
    /**
     * company appears only in log lines; token, declared above, is sent as the fromCode system
     * parameter on both send and cancel.
     */
    private final String company;

    public CainiaoLinkLogistics(String token, String company) {
        this.token = token;
        this.company = company;
    }

    /**
     * Returns true only if the service reports success and returns a waybill whose objectId equals
     * TBNo_. The head row supplies every single-valued field, and each detail row becomes one
     * package item.
     */
    @Override
    public boolean send(DataSet dataSet) {
        PacClient client = CainiaoLinkConfig.getClient();
        SendSysParams params = new SendSysParams();
        params.setFromCode(token);

        TmsWaybillGetRequest request = new TmsWaybillGetRequest();
        DataRow headIn = dataSet.head();
        request.setCpCode(headIn.getString("LogisticsCode_"));
        UserInfoDto sender = new UserInfoDto();
        request.setSender(sender);
        sender.setName(headIn.getString("UserName_"));// 发件人名称
        sender.setMobile(headIn.getString("Mobile_"));// 发件人移动电话
        AddressDto sendAddress = new AddressDto();
        sender.setAddress(sendAddress);
        sendAddress.setProvince(headIn.getString("ProvinceName"));// 发件人省份
        sendAddress.setCity(headIn.getString("CityName"));// 发件人城市名称
        sendAddress.setDistrict(headIn.getString("ExpAreaName"));// 发件人区、县
        sendAddress.setDetail(headIn.getString("Address"));// 发件人详细地址

        List<TradeOrderInfoDto> tradeList = new ArrayList<>();
        request.setTradeOrderInfoDtos(tradeList);
        TradeOrderInfoDto tradeOrderInfo = new TradeOrderInfoDto();
        tradeList.add(tradeOrderInfo);
        String objectId = headIn.getString("TBNo_");// 获取面单对应的唯一ID
        tradeOrderInfo.setObjectId(objectId);
        tradeOrderInfo.setTemplateUrl(headIn.getString("TemplateUrl_"));// 自定义模板的url地址
        OrderInfoDto orderInfo = new OrderInfoDto();
        tradeOrderInfo.setOrderInfo(orderInfo);

        String orderChannel = headIn.getString("OrderChannel_");
        // A blank OrderChannel_ and DITENG are both sent as TB, so such orders are applied for as
        // Taobao orders; any other value passes through as is.
        if ("".equals(orderChannel)) {
            orderChannel = OrderChannel.TB.name();
        }
        if (OrderChannel.DITENG.name().equals(orderChannel)) {
            orderChannel = OrderChannel.TB.name();// TB表示淘宝
        }
        orderInfo.setOrderChannelsType(orderChannel);// TB表示淘宝

        // 交易订单列表
        ArrayList<String> orderList = new ArrayList<String>();
        String manageNo = headIn.getString("ManageNo_");// 订单号
        // ManageNo_ may list several trade orders joined by '|'; when it is empty, TBNo_ is used
        // instead, which gives a one-element list.
        if (Utils.isEmpty(manageNo)) {
            manageNo = headIn.getString("TBNo_");// 订单号
        }
        // The pipe is escaped because split takes a regex, and a bare '|' would split between
        // every character; for example "A01|A02" yields ["A01", "A02"].
        String[] orders = manageNo.split("\\|");
        orderList.addAll(Arrays.asList(orders));
        orderInfo.setTradeOrderList(orderList);// 设置淘宝订单号

        // create items and package info
        PackageInfoDto packageInfo = new PackageInfoDto();
        ArrayList<Item> items = new ArrayList<>();
        // The cursor is moved back to the start so the fetch loop covers every detail row, each
        // giving one Item named from Desc_ with count Num_; with no detail rows the package has an
        // empty item list.
        dataSet.first();
        while (dataSet.fetch()) {
            Item item = new Item();
            item.setName(dataSet.getString("Desc_"));
            item.setCount(dataSet.getInt("Num_"));
            items.add(item);
        }
        packageInfo.setItems(items);
        tradeOrderInfo.setPackageInfo(packageInfo);

        // Recipient address levels map Area1_ to province, Area2_ to city, Area3_ to district,
        // Area4_ to town and Area5_ to the detail line.
        UserInfoDto receiver = new UserInfoDto();
        receiver.setName(headIn.getString("Contact_"));
        receiver.setMobile(headIn.getString("Tel_"));
        AddressDto receiveAddress = new AddressDto();
        receiveAddress.setProvince(headIn.getString("Area1_"));
        receiveAddress.setCity(headIn.getString("Area2_"));
        receiveAddress.setDistrict(headIn.getString("Area3_"));
        receiveAddress.setTown(headIn.getString("Area4_"));
        receiveAddress.setDetail(headIn.getString("Area5_"));
        receiver.setAddress(receiveAddress);
        tradeOrderInfo.setRecipient(receiver);
        log.debug("获取订单请求 {}", JsonTool.toJson(request));

        // 申请电子面单
        TmsWaybillGetResponse response = client.send(request, params);
        log.debug("响应数据 {}", JsonTool.toJson(response));
        // The KnowallException is passed as the last log argument so the error code is attached to
        // the warning, and message receives the service's error text for the caller.
        if (!response.isSuccess()) {
            // 第三方请求失败的情况
            log.warn("{} 获取电子面单失败，原因 {}，请联系其负责人处理", this.getCompany(), response.getErrorMsg(), new KnowallException()
                    .add("errorCode: " + response.getErrorCode()));
            setMessage(response.getErrorMsg());
            return false;
        }
        List<WaybillCloudPrintResponse> waybillList = response.getWaybillCloudPrintResponseList();
        // A successful response that carries no waybills is still a failure, reported with the
        // localized generic message.
        if (waybillList == null || waybillList.isEmpty()) {
            log.warn("获取电子面单失败");
            setMessage(Lang.as("获取电子面单失败"));
            return false;
        }
        // Several waybills are only logged here; the matching loop below decides which one is
        // kept.
        if (waybillList.size() > 1) {
            log.debug("订单号 {} 取到了{}张电子面单", objectId, waybillList.size());
        }
        // Only waybills whose objectId equals TBNo_ are kept, and if several match, the last one
        // wins. If none match, send is treated as a failure.
        boolean matched = false;
        for (WaybillCloudPrintResponse waybill : waybillList) {
            if (!objectId.equals(waybill.getObjectId())) {
                log.warn("电子面单 请求id {} 与参数传入时id {} 不相同", waybill.getObjectId(), objectId);
                continue;
            }
            log.debug("link电子面单: {}", waybill.getWaybillCode());
            log.debug("link打印内容: {}", waybill.getPrintData());
            this.setFastMail(waybill.getWaybillCode());
            this.setTemplate(waybill.getPrintData());
            matched = true;
        }
        if (!matched) {
            log.warn("获取电子面单失败");
            setMessage(Lang.as("获取电子面单失败"));
            return false;
        }
        // buildText is written only on the success path, after fastMail and template, so it
        // records the request that produced those values.
        this.setBuildText(JsonTool.toJson(request));
        return true;
    }

    /**
     * Discards the waybill named by FastMail_ for carrier LogisticsCode_, normally the values
     * saved after a successful send, using the same token. On failure the error text goes to
     * message and false is returned.
     */
    @Override
    public boolean cancel(DataRow record) {
        PacClient client = CainiaoLinkConfig.getClient();
        SendSysParams params = new SendSysParams();
        params.setFromCode(token);

        TmsWaybillDiscardRequest request = new TmsWaybillDiscardRequest();
        request.setCpCode(record.getString("LogisticsCode_"));
        request.setWaybillCode(record.getString("FastMail_"));
        TmsWaybillDiscardResponse response = client.send(request, params);
        if (response.isSuccess()) {
            log.debug("{} 取消面单 {}", this.getCompany(), response);
            return true;
        } else {
            log.warn(response.getErrorMsg(), new KnowallException()
                    .add("errorCode: " + response.getErrorCode()));
            setMessage(response.getErrorMsg());
            return false;
        }
    }

    /**
     * message is written only on failure paths, so after a later success it can still hold an
     * earlier error.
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

    public String getToken() {
        return token;
    }

    /**
     * Within this class it only labels log lines.
     */
    public String getCompany() {
        return company;
    }
}
