// Stand-in for the platform's sales sheet head entity: its payment kinds.
package site.diteng.common.retail.entity;

import jakarta.persistence.Entity;
import jakarta.persistence.Table;

import cn.cerc.db.core.EntityKey;
import cn.cerc.mis.ado.CustomEntity;

@Entity
@EntityKey(fields = {"CorpNo_", "TBNo_"}, corpNo = true)
@Table(name = "tranb2h")
public class Tranb2h extends CustomEntity {

    /** PayType_, stored by ordinal. */
    public enum PayTypeEnum {
        月结, 现金
    }
}
