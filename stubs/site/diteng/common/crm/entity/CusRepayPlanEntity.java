// Stand-in for the platform's payment-collection plan entity: the t_cus_repay_plan columns.
package site.diteng.common.crm.entity;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.FastDate;
import cn.cerc.mis.ado.CustomEntity;

@Entity
@EntityKey(fields = {"CorpNo_", "Code_"}, corpNo = true)
@Table(name = "t_cus_repay_plan")
public class CusRepayPlanEntity extends CustomEntity {

    /** Finish_, stored by ordinal. */
    public enum FinishEnum {
        未完成, 已完成
    }

    @Id
    @GeneratedValue
    private Long UID_;
    private String CorpNo_;
    private String Code_;
    private String CusCode_;
    private FastDate PayDate_;
    private String Summary_;
    private Double Amount_;
    private String Remark_;
    private Boolean Final_;
    private FinishEnum Finish_;

    public void setCorpNo_(String CorpNo_) {
        this.CorpNo_ = CorpNo_;
    }

    public void setCode_(String Code_) {
        this.Code_ = Code_;
    }

    public void setCusCode_(String CusCode_) {
        this.CusCode_ = CusCode_;
    }

    public void setPayDate_(FastDate PayDate_) {
        this.PayDate_ = PayDate_;
    }

    public void setSummary_(String Summary_) {
        this.Summary_ = Summary_;
    }

    public void setAmount_(Double Amount_) {
        this.Amount_ = Amount_;
    }

    public void setRemark_(String Remark_) {
        this.Remark_ = Remark_;
    }

    public void setFinal_(Boolean Final_) {
        this.Final_ = Final_;
    }

    public void setFinish_(FinishEnum Finish_) {
        this.Finish_ = Finish_;
    }
}
