// Stand-in for the platform's customer wallet entity: one movement of a customer's wallet.
package site.diteng.common.crm.entity;

import java.util.Optional;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.FastDate;
import cn.cerc.mis.ado.CustomEntity;

@Entity
@EntityKey(fields = {"corp_no_", "cus_code_", "tb_no_", "it_"}, corpNo = true)
@Table(name = "t_cusinfo_wallet_detail")
public class CusinfoWalletDetailEntity extends CustomEntity {

    @Id
    @GeneratedValue
    private Long UID_;
    private String corp_no_;
    private String cus_code_;
    private FastDate tb_date_;
    private String tb_;
    private String tb_no_;
    private Integer it_;
    private String tc_no_;
    private String subject_;
    private Double amount_;
    private Boolean paid_finish_;

    public FastDate getTb_date_() {
        return tb_date_;
    }

    public String getTb_() {
        return tb_;
    }

    public String getTb_no_() {
        return tb_no_;
    }

    public Integer getIt_() {
        return it_;
    }

    public String getSubject_() {
        return subject_;
    }

    public Double getAmount_() {
        return amount_;
    }

    public Boolean getPaid_finish_() {
        return paid_finish_;
    }

    public Optional<String> getTc_no_() {
        return Optional.ofNullable(tc_no_);
    }
}
