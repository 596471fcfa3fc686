// Stand-in for the platform's supplier entity: the supinfo columns the code reads.
package site.diteng.common.scm.entity;

import jakarta.persistence.Entity;
import jakarta.persistence.Table;

import cn.cerc.db.core.EntityKey;
import cn.cerc.mis.ado.CustomEntity;

@Entity
@EntityKey(fields = {"CorpNo_", "Code_"}, corpNo = true)
@Table(name = "supinfo")
public class SupInfoEntity extends CustomEntity {

    /** SupType_, stored by ordinal. */
    public enum SupType {
        一般供应商, 渠道供应商
    }

    private String CorpNo_;
    private String Code_;
    private String ShortName_;
    private String Name_;

    public String getCode_() {
        return Code_;
    }

    public String getShortName_() {
        return ShortName_;
    }

    public String getName_() {
        return Name_;
    }
}
