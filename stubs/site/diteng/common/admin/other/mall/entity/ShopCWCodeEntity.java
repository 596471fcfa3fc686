// Stand-in for the platform's shop warehouse entity: the warehouses of a shop by type, in s_link_shop_cw.
package site.diteng.common.admin.other.mall.entity;

import cn.cerc.db.core.EntityKey;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

@Entity
@EntityKey(fields = {"shop_code_", "type_", "cw_code_"})
@Table(name = "s_link_shop_cw")
public class ShopCWCodeEntity {
    private String shop_code_;
    private String platform_;
    private ShopCWCodeType type_;
    private String cw_code_;

    public enum ShopCWCodeType {
        销售主仓
    }

    public void setShop_code_(String shop_code_) {
        this.shop_code_ = shop_code_;
    }

    public void setPlatform_(String platform_) {
        this.platform_ = platform_;
    }

    public void setType_(ShopCWCodeType type_) {
        this.type_ = type_;
    }

    public String getCw_code_() {
        return cw_code_;
    }

    public void setCw_code_(String cw_code_) {
        this.cw_code_ = cw_code_;
    }
}
