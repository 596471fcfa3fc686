/*
 * Holds the create-order message as plain setters over private fields, whose names are the SF
 * property names. The three nested types are the list elements for contacts, cargo lines and
 * value-added services. Nothing is checked, and an unset field stays null.
 */
package com.sytenix.api.shunfeng.order.create;

import java.util.List;

/**
 * msgData of EXP_RECE_CREATE_ORDER; the field names are the SF property names.
 */
public class SFLaaSOrderCreateRequest {
    private String language;
    private String attrName;
    private String attrVal;
    private String orderId;
    private String cargoDesc;
    /**
     * Monthly account card number, kept as text.
     */
    private String monthlyCard;
    /**
     * Number of parcels in the order.
     */
    private Integer parcelQty;
    private Integer expressTypeId;
    private String remark;
    /**
     * Sender and consignee entries, told apart by each entry's contactType.
     */
    private List<ContactInfo> contactInfoList;
    /**
     * One entry for each cargo line.
     */
    private List<CargoDetail> cargoDetails;
    /**
     * Value-added services, each named by its SF code.
     */
    private List<Service> serviceList;

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setAttrName(String attrName) {
        this.attrName = attrName;
    }

    public void setAttrVal(String attrVal) {
        this.attrVal = attrVal;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public void setCargoDesc(String cargoDesc) {
        this.cargoDesc = cargoDesc;
    }

    public void setMonthlyCard(String monthlyCard) {
        this.monthlyCard = monthlyCard;
    }

    public void setParcelQty(Integer parcelQty) {
        this.parcelQty = parcelQty;
    }

    public void setExpressTypeId(Integer expressTypeId) {
        this.expressTypeId = expressTypeId;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setContactInfoList(List<ContactInfo> contactInfoList) {
        this.contactInfoList = contactInfoList;
    }

    public void setCargoDetails(List<CargoDetail> cargoDetails) {
        this.cargoDetails = cargoDetails;
    }

    public void setServiceList(List<Service> serviceList) {
        this.serviceList = serviceList;
    }

    /**
     * A sender (contactType 1) or consignee (contactType 2).
     */
    public static class ContactInfo {
        /**
         * 1 marks the sender and 2 the consignee.
         */
        private Integer contactType;
        private String company;
        private String contact;
        private String tel;
        /**
         * province, city and county are separate fields, and address holds the rest of the street
         * address.
         */
        private String province;
        private String city;
        private String county;
        private String address;

        public void setContactType(Integer contactType) {
            this.contactType = contactType;
        }

        public void setCompany(String company) {
            this.company = company;
        }

        public void setContact(String contact) {
            this.contact = contact;
        }

        public void setTel(String tel) {
            this.tel = tel;
        }

        public void setProvince(String province) {
            this.province = province;
        }

        public void setCity(String city) {
            this.city = city;
        }

        public void setCounty(String county) {
            this.county = county;
        }

        public void setAddress(String address) {
            this.address = address;
        }
    }

    /**
     * One cargo line.
     */
    public static class CargoDetail {
        private String name;
        private String unit;
        /**
         * amount, count and weight are Double, so they accept fractional values and may be left
         * null.
         */
        private Double amount;
        private Double count;
        private Double weight;

        public void setName(String name) {
            this.name = name;
        }

        public void setUnit(String unit) {
            this.unit = unit;
        }

        public void setAmount(Double amount) {
            this.amount = amount;
        }

        public void setCount(Double count) {
            this.count = count;
        }

        public void setWeight(Double weight) {
            this.weight = weight;
        }
    }

    /**
     * A value-added service by SF code (INSURE, IN67, ...), with its value where it takes one.
     */
    public static class Service {
        /**
         * The SF service code, such as INSURE or IN67.
         */
        private String name;
        /**
         * Left unset for a service that takes no value.
         */
        private String value;

        public void setName(String name) {
            this.name = name;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }
}
