// Stand-in for the platform's object option entity: one option value of a customer or supplier.
package site.diteng.common.crm.entity;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import cn.cerc.db.core.EntityKey;
import cn.cerc.mis.ado.CustomEntity;

@Entity
@EntityKey(fields = {"corp_no_", "obj_code_", "code_"}, corpNo = true)
@Table(name = "t_obj_options")
public class ObjptionsEntity extends CustomEntity {

    @Id
    @GeneratedValue
    private Long UID_;
    private String corp_no_;
    private String obj_code_;
    private String code_;
    private String name_;
    private String value_;

    public void setCorp_no_(String corp_no_) {
        this.corp_no_ = corp_no_;
    }

    public void setObj_code_(String obj_code_) {
        this.obj_code_ = obj_code_;
    }

    public void setCode_(String code_) {
        this.code_ = code_;
    }

    public void setName_(String name_) {
        this.name_ = name_;
    }

    public void setValue_(String value_) {
        this.value_ = value_;
    }
}
