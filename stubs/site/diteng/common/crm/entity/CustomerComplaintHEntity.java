// Stand-in for the platform's customer complaint entity: the complaint head the timeout job reads.
package site.diteng.common.crm.entity;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.EntityKey;
import cn.cerc.mis.ado.CustomEntity;

@Entity
@EntityKey(fields = {"corp_no_", "tb_no_"}, corpNo = true)
@Table(name = "t_customer_complaint_h")
public class CustomerComplaintHEntity extends CustomEntity {

    /** plan_, the handling plan of a complaint, stored by ordinal. */
    public enum CustomerComplaintPlanEnum {
        退货, 换货, 维修, 其它
    }

    @Id
    @GeneratedValue
    private Long UID_;
    private String corp_no_;
    private String tb_no_;
    private String create_user_;
    private Integer status_;
    private Datetime expire_time_;

    public String getCorp_no_() {
        return corp_no_;
    }

    public String getTb_no_() {
        return tb_no_;
    }

    public String getCreate_user_() {
        return create_user_;
    }

    public Integer getStatus_() {
        return status_;
    }
}
