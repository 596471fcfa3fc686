// Stand-in for the platform's credit change log entity: the p_credit_change_record columns.
package site.diteng.common.crm.entity;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.EntityKey;
import cn.cerc.mis.ado.CustomEntity;

@Entity
@EntityKey(fields = {"corp_no_", "UID_"}, corpNo = true)
@Table(name = "p_credit_change_record")
public class PCreditChangeRecorkEntity extends CustomEntity {

    @Id
    @GeneratedValue
    private Long UID_;
    private String corp_no_;
    private Integer credit_id_;
    private Double amount_;
    private String subject_;
    private String create_user_;
    private Datetime create_time_;
}
