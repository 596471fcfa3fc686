// Stand-in for the platform's user entity: the s_userinfo fields the pages read.
package site.diteng.common.admin.entity;

import cn.cerc.db.core.EntityKey;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

@Entity
@EntityKey(fields = {"Code_"})
@Table(name = "s_userinfo")
public class UserInfoEntity {
    private String CorpNo_;
    private String Code_;
    private String Name_;
    private String Mobile_;

    public String getName_() {
        return Name_;
    }

    public String getMobile_() {
        return Mobile_;
    }
}
