// Stand-in for the platform's customer entity: the cusinfo fields the code reads.
package site.diteng.common.crm.entity;

import cn.cerc.db.core.EntityKey;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

@Entity
@EntityKey(fields = {"CorpNo_", "Code_"}, corpNo = true)
@Table(name = "cusinfo")
public class CusInfoEntity {
    private String ShortName_;

    public String getShortName_() {
        return ShortName_;
    }
}
