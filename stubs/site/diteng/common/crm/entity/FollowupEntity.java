// Stand-in for the platform's customer follow-up entity: the followup columns.
package site.diteng.common.crm.entity;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import cn.cerc.db.core.EntityKey;
import cn.cerc.mis.ado.CustomEntity;

@Entity
@EntityKey(fields = {"CorpNo_", "UID_"}, corpNo = true)
@Table(name = "followup")
public class FollowupEntity extends CustomEntity {

    @Id
    @GeneratedValue
    private Long UID_;
    private String CorpNo_;
    private String CusCode_;
    private String Content_;
    private String Address_;
    private String Position_;

    public Long getUID_() {
        return UID_;
    }

    public void setCorpNo_(String CorpNo_) {
        this.CorpNo_ = CorpNo_;
    }

    public void setCusCode_(String CusCode_) {
        this.CusCode_ = CusCode_;
    }

    public void setContent_(String Content_) {
        this.Content_ = Content_;
    }

    public void setAddress_(String Address_) {
        this.Address_ = Address_;
    }

    public void setPosition_(String Position_) {
        this.Position_ = Position_;
    }
}
