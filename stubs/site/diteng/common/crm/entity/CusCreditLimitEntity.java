// Stand-in for the platform's customer credit limit entity: the cuscreditlimit status and type.
package site.diteng.common.crm.entity;

import jakarta.persistence.Entity;
import jakarta.persistence.Table;

import cn.cerc.db.core.EntityKey;
import cn.cerc.mis.ado.CustomEntity;

@Entity
@EntityKey(fields = {"CorpNo_", "UID_"}, corpNo = true)
@Table(name = "cuscreditlimit")
public class CusCreditLimitEntity extends CustomEntity {

    /** Status_, stored by ordinal. */
    public enum StatusEnum {
        未生效, 已生效, 待生效, 失效
    }

    /** Type_, stored by ordinal. */
    public enum TypeEnum {
        增减, 调整
    }
}
