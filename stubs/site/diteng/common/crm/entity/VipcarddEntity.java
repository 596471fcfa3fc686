// Stand-in for the platform's member card detail entity: the VipCardD columns of a points entry.
package site.diteng.common.crm.entity;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.FastDate;
import cn.cerc.mis.ado.CustomEntity;

@Entity
@EntityKey(fields = {"CorpNo_", "UID_"}, corpNo = true)
@Table(name = "vipcardd")
public class VipcarddEntity extends CustomEntity {

    @Id
    @GeneratedValue
    private Long UID_;
    private String CorpNo_;
    private String CardNo_;
    private String CusCode_;
    private FastDate TBDate_;
    private String TB_;
    private String TBNo_;
    private Double Value_;
    private Double Amount_;
    private Boolean Final_;
    private String Remark_;
    private String AppUser_;
    private Datetime AppDate_;

    public void setCorpNo_(String CorpNo_) {
        this.CorpNo_ = CorpNo_;
    }

    public void setCardNo_(String CardNo_) {
        this.CardNo_ = CardNo_;
    }

    public void setCusCode_(String CusCode_) {
        this.CusCode_ = CusCode_;
    }

    public void setTBDate_(FastDate TBDate_) {
        this.TBDate_ = TBDate_;
    }

    public void setTB_(String TB_) {
        this.TB_ = TB_;
    }

    public void setTBNo_(String TBNo_) {
        this.TBNo_ = TBNo_;
    }

    public void setValue_(Double Value_) {
        this.Value_ = Value_;
    }

    public void setAmount_(Double Amount_) {
        this.Amount_ = Amount_;
    }

    public void setFinal_(Boolean Final_) {
        this.Final_ = Final_;
    }

    public void setRemark_(String Remark_) {
        this.Remark_ = Remark_;
    }
}
