/*
 * Builds a courier order-creation request from a document DataSet, posts it, keeps the returned
 * waybill number and then asks the cloud print service to print the label; cancel posts a cancel
 * request for the same order number. The head row supplies the order number, monthly card, product
 * type, both contacts, credentials and the value-added service flags, while each body record
 * becomes one cargo line. Both send and cancel return false on failure and leave the reason in
 * message. After a successful send, getFastMail, getBuildText and getTemplate return the waybill
 * number, the posted JSON and the response msgData.
 */
package com.sytenix.api.shunfeng.order;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.db.tool.JsonTool;

import com.sytenix.admin.ILogisticsRequest;
import com.sytenix.api.shunfeng.config.SFExpressTypeType;
import com.sytenix.api.shunfeng.order.cancel.SFLaaSOrderCancel;
import com.sytenix.api.shunfeng.order.cancel.SFLaaSOrderCancelRequest;
import com.sytenix.api.shunfeng.order.create.SFLaaSOrderCreate;
import com.sytenix.api.shunfeng.order.create.SFLaaSOrderCreateRequest;
import com.sytenix.api.shunfeng.order.create.SFLaaSOrderCreateRequest.CargoDetail;
import com.sytenix.api.shunfeng.order.create.SFLaaSOrderCreateRequest.ContactInfo;
import com.sytenix.api.shunfeng.order.create.SFLaaSOrderCreateRequest.Service;
import com.sytenix.api.shunfeng.print.SFLaaSLogisticsPrint;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import site.diteng.common.admin.other.exception.WorkingException;

public class SFLaaSLogisticsRequest implements ILogisticsRequest {
    private static final Logger log = LoggerFactory.getLogger(SFLaaSLogisticsRequest.class);

    /**
     * Failure text from the create or cancel call; it is written only on a false return, so a
     * later success leaves an earlier message in place.
     */
    private String message;
    /**
     * Waybill number taken from the create response; stays null until a send reaches the create
     * success branch.
     */
    private String fastMail;
    /**
     * The msgData JSON text returned by a successful create call.
     */
    private String template;
    /**
     * The create-request JSON exactly as it was posted.
     */
    private String buildText;
    /**
     * Read only by the print-failure warning, to tell which company the warning belongs to.
     */
    private final String company;

    public SFLaaSLogisticsRequest(String company) {
        this.company = company;
    }


    @Override
    public boolean send(DataSet dataSet) {
        log.info("订单数据 {}", dataSet.head().getString("TBNo_"));

        // Every order-level field below comes from this head row; only the cargo lines are read
        // from the body records.
        DataRow dataRow = dataSet.head();
        String monthCard = dataRow.getString("MonthCode_");
        String orderId = dataRow.getString("TBNo_");

        // 创建声明对象
        SFLaaSOrderCreateRequest details = new SFLaaSOrderCreateRequest();
        details.setLanguage("zh-CN");
        details.setAttrName("channelCode"); // 快递网点的channelCode
        details.setAttrVal("B0101020070217");

        details.setOrderId(orderId); // 订单ID
        details.setCargoDesc("渔具用品"); // 货物描述
        details.setMonthlyCard(monthCard); // 月结卡号
        details.setParcelQty(1); // 包裹数

        // 快件产品类别，未指定时使用顺丰标快
        int expressTypeId = SFExpressTypeType.顺丰标快.getCode();
        String sfType = dataRow.getString("SFType_");
        // A non-empty SFType_ must be a decimal integer string, e.g. "2" sets product type 2; a
        // non-numeric value makes Integer.parseInt throw NumberFormatException out of send.
        if (!Utils.isEmpty(sfType))
            expressTypeId = Integer.parseInt(sfType);
        details.setExpressTypeId(expressTypeId); // 快件产品类别
        details.setRemark("轻拿轻放"); // 备注

        // 设置联系人信息
        List<ContactInfo> contactInfoList = new ArrayList<>();

        ContactInfo sender = new ContactInfo();  // 发件人信息
        // Contact type 1 is used for this sender entry and 2 for the consignee entry below; both
        // go into one list in that order.
        sender.setContactType(1);
        sender.setCompany(dataRow.getString("Company_"));
        sender.setContact(dataRow.getString("UserName_"));
        sender.setTel(dataRow.getString("Mobile_"));
        sender.setProvince(dataRow.getString("ProvinceName"));
        sender.setCity(dataRow.getString("CityName"));
        sender.setCounty(dataRow.getString("ExpAreaName"));
        sender.setAddress(dataRow.getString("Address"));
        contactInfoList.add(sender);

        // 收件人信息
        ContactInfo consignee = new ContactInfo();
        consignee.setContactType(2);
        consignee.setContact(dataRow.getString("Contact_"));    // 联系人
        consignee.setTel(dataRow.getString("Tel_"));
        consignee.setProvince(dataRow.getString("Area1_"));
        consignee.setCity(dataRow.getString("Area2_"));
        consignee.setCounty(dataRow.getString("Area3_"));
        consignee.setAddress(dataRow.getString("Area5_"));
        contactInfoList.add(consignee);

        details.setContactInfoList(contactInfoList);

        // 设置货物信息
        List<CargoDetail> cargoDetails = new ArrayList<>();
        dataSet.first();
        // Adds one CargoDetail for each record the fetch loop yields, so a DataSet with no body
        // records sends an empty cargo list.
        while (dataSet.fetch()) {
            CargoDetail cargoDetail = new CargoDetail();
            cargoDetail.setName(dataSet.getString("Desc_"));
            cargoDetail.setUnit(dataSet.getString("Unit_"));
            cargoDetail.setAmount(Utils.roundTo(dataSet.getDouble("OriAmount_"), -2));
            cargoDetail.setCount(Utils.roundTo(dataSet.getDouble("Num_"), -2));
            // The weight is fixed at 1.0 for every cargo line and does not depend on the item
            // data.
            cargoDetail.setWeight(1.0);  // 预估重量
            cargoDetails.add(cargoDetail);
        }
        details.setCargoDetails(cargoDetails);

        // 增值服务数据
        List<Service> services = new ArrayList<>();
        // 保价
        String insureValue = dataRow.getString("Insure_");
        // The insurance service is added only when Insure_ is non-empty, and its string is passed
        // through unchanged as the value.
        if (!Utils.isEmpty(insureValue)) {
            Service service = new Service();
            service.setName("INSURE");
            service.setValue(insureValue);
            services.add(service);
        }

        // 设置定制化包装
        boolean packaging = dataRow.getBoolean("Packaging_");
        // Each true flag adds one named service with no value; with no flags and no insurance the
        // list stays empty but is still set on the request.
        if (packaging) {
            Service service = new Service();
            service.setName("IN67");
            services.add(service);
        }

        // 设置超大超长特安
        boolean overweight = dataRow.getBoolean("Overweight_");
        if (overweight) {
            Service service = new Service();
            service.setName("IN23");
            services.add(service);
        }

        // 设置冷链服务
        boolean keepFresh = dataRow.getBoolean("KeepFresh_");
        if (keepFresh) {
            Service service = new Service();
            service.setName("IN41");
            services.add(service);
        }

        details.setServiceList(services);

        // 生成订单数据
        String json = JsonTool.toJson(details);
        log.info("顺丰获取订单请求 {}", json);

        // The same credentials are used for both the create call and the print call below.
        String clientCode = dataRow.getString("CustomerName_");
        String checkWord = dataRow.getString("CustomerPwd_");

        SFLaaSOrderCreate orderCreate = new SFLaaSOrderCreate(clientCode, checkWord);
        if (!orderCreate.create(json)) {
            setMessage(orderCreate.getMessage());
            return false;
        }

        log.info("顺丰获取订单响应 {}", orderCreate.getData());

        // 获取顺丰面单号
        setFastMail(orderCreate.getFastMail());
        log.info("商家订单 {}， 顺丰面单 {}", orderId, getFastMail());

        // These are stored only after creation succeeded, so a failed send leaves the previous
        // call's buildText and template unchanged.
        setBuildText(json);
        setTemplate(orderCreate.getData());

        // 延时后调用顺丰云打印
        try {
            // Blocks the calling thread for 3 seconds, so a successful send always takes at least
            // that long.
            Thread.sleep(3000);

            SFLaaSLogisticsPrint fastPrint = new SFLaaSLogisticsPrint(clientCode, checkWord);
            // Passes the waybill from the create step, the same sender and consignee objects used
            // in the request, and a parcel count of 1 to match setParcelQty(1).
            fastPrint.callCloudPrint(orderId, fastMail, sender, consignee, 1, dataRow.getString("Remark_"), dataRow.getString("TemplateUrl_"));

        } catch (WorkingException | InterruptedException e) {
            // Restores the interrupt flag, so code further up the stack can still see the
            // interruption even though it is swallowed here.
            if (e instanceof InterruptedException)
                Thread.currentThread().interrupt();
            log.warn("{} 呼叫顺丰云打印服务失败 {}", getCompany(), e.getMessage());
        }
        return true;
    }

    @Override
    public boolean cancel(DataRow dataRow) {
        SFLaaSOrderCancelRequest details = new SFLaaSOrderCancelRequest();
        details.setDealType(SFLaaSOrderCancel.DealType.取消.getAction());
        // 订单ID
        String orderId = dataRow.getString("TBNo_");

        details.setOrderId(orderId);

        String json = JsonTool.toJson(details);
        log.info("顺丰取消订单请求数据 {}", json);

        String clientCode = dataRow.getString("CustomerName_");
        String checkWord = dataRow.getString("CustomerPwd_");

        SFLaaSOrderCancel orderCancel = new SFLaaSOrderCancel(clientCode, checkWord);
        if (!orderCancel.create(json)) {
            setMessage(orderCancel.getMessage());
            return false;
        }

        log.info("顺丰取消订单响应数据 {}", orderCancel.getData());
        return true;
    }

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

    public String getCompany() {
        return company;
    }
}
