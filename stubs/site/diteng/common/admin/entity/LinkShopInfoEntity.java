// Stand-in for the platform's e-shop entity: the s_link_shop_info row of one shop, keyed by shop_code_.
package site.diteng.common.admin.entity;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.EntityKey;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

/**
 * Holds the s_link_shop_info row of one shop; in this stub most fields have only a setter, and
 * just shop_name_, platform_, status_, access_token_ and taobao_user_id_ can be read back.
 */
@Entity
@EntityKey(fields = {"shop_code_"})
@Table(name = "s_link_shop_info")
public class LinkShopInfoEntity {
    private String corp_no_;
    private String shop_code_;
    private String shop_name_;
    private String platform_;
    private String owner_id_;
    private Boolean is_test_;
    private Integer status_;
    private Integer sort_;
    private String remark_;
    private String cus_code_;
    private String service_tel_;
    private String white_list_;
    private String mobile_white_list_;
    private String business_tel_;
    private String address_;
    private String introduce_;
    private String business_qq_wpa_;
    private String authorized_brand_;
    private String authorized_class_;
    private String hot_word_;
    private String warehouse_code_;
    private String customer_id_;
    private Double exchange_;
    private String logo_;
    private String cover_;
    private Double margin_;
    private Double withdrawal_fee_;
    private String access_token_;
    private String refresh_token_;
    private String taobao_user_id_;
    private Datetime expires_time_;

    public void setCorp_no_(String corp_no_) {
        this.corp_no_ = corp_no_;
    }

    public void setShop_code_(String shop_code_) {
        this.shop_code_ = shop_code_;
    }

    public String getShop_name_() {
        return shop_name_;
    }

    public void setShop_name_(String shop_name_) {
        this.shop_name_ = shop_name_;
    }

    public String getPlatform_() {
        return platform_;
    }

    public void setPlatform_(String platform_) {
        this.platform_ = platform_;
    }

    public void setOwner_id_(String owner_id_) {
        this.owner_id_ = owner_id_;
    }

    public void setIs_test_(Boolean is_test_) {
        this.is_test_ = is_test_;
    }

    public Integer getStatus_() {
        return status_;
    }

    public void setStatus_(Integer status_) {
        this.status_ = status_;
    }

    public void setSort_(Integer sort_) {
        this.sort_ = sort_;
    }

    public void setRemark_(String remark_) {
        this.remark_ = remark_;
    }

    public void setCus_code_(String cus_code_) {
        this.cus_code_ = cus_code_;
    }

    public void setService_tel_(String service_tel_) {
        this.service_tel_ = service_tel_;
    }

    public void setWhite_list_(String white_list_) {
        this.white_list_ = white_list_;
    }

    public void setMobile_white_list_(String mobile_white_list_) {
        this.mobile_white_list_ = mobile_white_list_;
    }

    public void setBusiness_tel_(String business_tel_) {
        this.business_tel_ = business_tel_;
    }

    public void setAddress_(String address_) {
        this.address_ = address_;
    }

    public void setIntroduce_(String introduce_) {
        this.introduce_ = introduce_;
    }

    public void setBusiness_qq_wpa_(String business_qq_wpa_) {
        this.business_qq_wpa_ = business_qq_wpa_;
    }

    public void setAuthorized_brand_(String authorized_brand_) {
        this.authorized_brand_ = authorized_brand_;
    }

    public void setAuthorized_class_(String authorized_class_) {
        this.authorized_class_ = authorized_class_;
    }

    public void setHot_word_(String hot_word_) {
        this.hot_word_ = hot_word_;
    }

    public void setWarehouse_code_(String warehouse_code_) {
        this.warehouse_code_ = warehouse_code_;
    }

    public void setCustomer_id_(String customer_id_) {
        this.customer_id_ = customer_id_;
    }

    public void setExchange_(Double exchange_) {
        this.exchange_ = exchange_;
    }

    public void setLogo_(String logo_) {
        this.logo_ = logo_;
    }

    public void setCover_(String cover_) {
        this.cover_ = cover_;
    }

    public void setMargin_(Double margin_) {
        this.margin_ = margin_;
    }

    public void setWithdrawal_fee_(Double withdrawal_fee_) {
        this.withdrawal_fee_ = withdrawal_fee_;
    }

    public String getAccess_token_() {
        return access_token_;
    }

    public void setAccess_token_(String access_token_) {
        this.access_token_ = access_token_;
    }

    public void setRefresh_token_(String refresh_token_) {
        this.refresh_token_ = refresh_token_;
    }

    public String getTaobao_user_id_() {
        return taobao_user_id_;
    }

    public void setTaobao_user_id_(String taobao_user_id_) {
        this.taobao_user_id_ = taobao_user_id_;
    }

    public void setExpires_time_(Datetime expires_time_) {
        this.expires_time_ = expires_time_;
    }
}
