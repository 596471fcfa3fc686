// Stand-in for the platform's customer contact entity: the CusContact columns.
package site.diteng.common.crm.entity;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.FastDate;
import cn.cerc.mis.ado.CustomEntity;

@Entity
@EntityKey(fields = {"CorpNo_", "CusCode_", "It_"}, corpNo = true)
@Table(name = "cuscontact")
public class CuscontactEntity extends CustomEntity {

    @Id
    @GeneratedValue
    private Long UID_;
    private String CorpNo_;
    private String CusCode_;
    private Integer It_;
    private String Contact_;
    private String Email_;
    private String QQ_;
    private FastDate Birthday_;
    private Integer ReminderType_;
    private String InputBirthday_;
    private String ReminderBirthday_;
    private String Mobile_;
    private String Remark_;

    public void setCorpNo_(String CorpNo_) {
        this.CorpNo_ = CorpNo_;
    }

    public void setCusCode_(String CusCode_) {
        this.CusCode_ = CusCode_;
    }

    public void setIt_(Integer It_) {
        this.It_ = It_;
    }

    public String getContact_() {
        return Contact_;
    }

    public void setContact_(String Contact_) {
        this.Contact_ = Contact_;
    }

    public String getEmail_() {
        return Email_;
    }

    public void setEmail_(String Email_) {
        this.Email_ = Email_;
    }

    public void setQQ_(String QQ_) {
        this.QQ_ = QQ_;
    }

    public void setBirthday_(FastDate Birthday_) {
        this.Birthday_ = Birthday_;
    }

    public Integer getReminderType_() {
        return ReminderType_;
    }

    public void setReminderType_(Integer ReminderType_) {
        this.ReminderType_ = ReminderType_;
    }

    public void setInputBirthday_(String InputBirthday_) {
        this.InputBirthday_ = InputBirthday_;
    }

    public void setReminderBirthday_(String ReminderBirthday_) {
        this.ReminderBirthday_ = ReminderBirthday_;
    }

    public String getMobile_() {
        return Mobile_;
    }

    public void setMobile_(String Mobile_) {
        this.Mobile_ = Mobile_;
    }

    public void setRemark_(String Remark_) {
        this.Remark_ = Remark_;
    }
}
