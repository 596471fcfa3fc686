// Stand-in for the platform's object category entity: a category code and its name.
package site.diteng.common.crm.entity;

import jakarta.persistence.Entity;
import jakarta.persistence.Table;

import cn.cerc.db.core.EntityKey;
import cn.cerc.mis.ado.CustomEntity;

@Entity
@EntityKey(fields = {"CorpNo_", "Code_"}, corpNo = true)
@Table(name = "objtype")
public class ObjectTypeEntity extends CustomEntity {

    private String CorpNo_;
    private String Code_;
    private String Name_;

    public String getName_() {
        return Name_;
    }
}
