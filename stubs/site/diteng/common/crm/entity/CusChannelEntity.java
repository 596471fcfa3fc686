// Stand-in for the platform's customer channel entity: a channel supplier of a customer and its share.
package site.diteng.common.crm.entity;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import cn.cerc.db.core.EntityKey;
import cn.cerc.mis.ado.CustomEntity;

@Entity
@EntityKey(fields = {"corp_no_", "cus_code_", "it_"}, corpNo = true)
@Table(name = "t_cus_channel")
public class CusChannelEntity extends CustomEntity {

    /** profit_allocation_type_, stored by ordinal. */
    public enum AllocationType {
        固定金额, 成交额百分比, 利差百分比
    }

    @Id
    @GeneratedValue
    private Long UID_;
    private String corp_no_;
    private String cus_code_;
    private Integer it_;
    private String channel_code_;
    private AllocationType profit_allocation_type_;
    private Double cost_rate_;
    private String acc_code_;

    public void setCusCode_(String cus_code_) {
        this.cus_code_ = cus_code_;
    }

    public void setIt_(Integer it_) {
        this.it_ = it_;
    }

    public String getChannelCode_() {
        return channel_code_;
    }

    public void setChannelCode_(String channel_code_) {
        this.channel_code_ = channel_code_;
    }

    public AllocationType getProfit_allocation_type_() {
        return profit_allocation_type_;
    }

    public void setProfit_allocation_type_(AllocationType profit_allocation_type_) {
        this.profit_allocation_type_ = profit_allocation_type_;
    }

    public Double getCostRate_() {
        return cost_rate_;
    }

    public void setCostRate_(Double cost_rate_) {
        this.cost_rate_ = cost_rate_;
    }

    public void setAcc_code_(String acc_code_) {
        this.acc_code_ = acc_code_;
    }
}
