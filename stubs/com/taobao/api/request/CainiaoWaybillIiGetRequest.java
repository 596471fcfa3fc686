// Stand-in for the TOP request cainiao.waybill.ii.get: applies for electronic waybills; the nested classes are its JSON parameter.
package com.taobao.api.request;

import java.util.List;

import com.taobao.api.TaobaoRequest;
import com.taobao.api.response.CainiaoWaybillIiGetResponse;

public class CainiaoWaybillIiGetRequest extends TaobaoRequest<CainiaoWaybillIiGetResponse> {
    private WaybillCloudPrintApplyNewRequest paramWaybillCloudPrintApplyNewRequest;

    public CainiaoWaybillIiGetRequest() {
        super("cainiao.waybill.ii.get", CainiaoWaybillIiGetResponse.class);
    }

    public void setParamWaybillCloudPrintApplyNewRequest(WaybillCloudPrintApplyNewRequest value) {
        this.paramWaybillCloudPrintApplyNewRequest = value;
    }

    public static class WaybillCloudPrintApplyNewRequest {
        private String cpCode;
        private UserInfoDto sender;
        private List<TradeOrderInfoDto> tradeOrderInfoDtos;

        public void setCpCode(String cpCode) {
            this.cpCode = cpCode;
        }

        public void setSender(UserInfoDto sender) {
            this.sender = sender;
        }

        public void setTradeOrderInfoDtos(List<TradeOrderInfoDto> tradeOrderInfoDtos) {
            this.tradeOrderInfoDtos = tradeOrderInfoDtos;
        }
    }

    public static class UserInfoDto {
        private String name;
        private String mobile;
        private AddressDto address;

        public void setName(String name) {
            this.name = name;
        }

        public void setMobile(String mobile) {
            this.mobile = mobile;
        }

        public void setAddress(AddressDto address) {
            this.address = address;
        }
    }

    public static class AddressDto {
        private String province;
        private String city;
        private String district;
        private String town;
        private String detail;

        public void setProvince(String province) {
            this.province = province;
        }

        public void setCity(String city) {
            this.city = city;
        }

        public void setDistrict(String district) {
            this.district = district;
        }

        public void setTown(String town) {
            this.town = town;
        }

        public void setDetail(String detail) {
            this.detail = detail;
        }
    }

    public static class TradeOrderInfoDto {
        private String objectId;
        private Long userId;
        private String templateUrl;
        private OrderInfoDto orderInfo;
        private PackageInfoDto packageInfo;
        private RecipientInfoDto recipient;

        public void setObjectId(String objectId) {
            this.objectId = objectId;
        }

        public void setUserId(Long userId) {
            this.userId = userId;
        }

        public void setTemplateUrl(String templateUrl) {
            this.templateUrl = templateUrl;
        }

        public void setOrderInfo(OrderInfoDto orderInfo) {
            this.orderInfo = orderInfo;
        }

        public void setPackageInfo(PackageInfoDto packageInfo) {
            this.packageInfo = packageInfo;
        }

        public void setRecipient(RecipientInfoDto recipient) {
            this.recipient = recipient;
        }
    }

    public static class OrderInfoDto {
        private String orderChannelsType;
        private List<String> tradeOrderList;

        public void setOrderChannelsType(String orderChannelsType) {
            this.orderChannelsType = orderChannelsType;
        }

        public void setTradeOrderList(List<String> tradeOrderList) {
            this.tradeOrderList = tradeOrderList;
        }
    }

    public static class PackageInfoDto {
        private List<Item> items;

        public void setItems(List<Item> items) {
            this.items = items;
        }
    }

    public static class Item {
        private String name;
        private Long count;

        public void setName(String name) {
            this.name = name;
        }

        public void setCount(Long count) {
            this.count = count;
        }
    }

    public static class RecipientInfoDto {
        private String name;
        private String mobile;
        private String oaid;
        private String tid;
        private AddressDto address;

        public void setName(String name) {
            this.name = name;
        }

        public void setMobile(String mobile) {
            this.mobile = mobile;
        }

        public void setOaid(String oaid) {
            this.oaid = oaid;
        }

        public void setTid(String tid) {
            this.tid = tid;
        }

        public void setAddress(AddressDto address) {
            this.address = address;
        }
    }
}
