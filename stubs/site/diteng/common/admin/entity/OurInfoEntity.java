// Stand-in for the platform's corp entity: the ourinfo fields the pages read.
package site.diteng.common.admin.entity;

import cn.cerc.db.core.EntityKey;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

/**
 * Fields have getters only in this stub, and getAuthentication_ gives false when the flag is null.
 */
@Entity
@EntityKey(fields = {"CorpNo_"})
@Table(name = "ourinfo")
public class OurInfoEntity {
    private String CorpNo_;
    private String ShortName_;
    private String Name_;
    private String Contact_;
    private String Address_;
    private String Tel_;
    private Boolean Authentication_;
    private String IndustryCode_;

    public String getShortName_() {
        return ShortName_;
    }

    public String getName_() {
        return Name_;
    }

    public String getContact_() {
        return Contact_;
    }

    public String getAddress_() {
        return Address_;
    }

    public String getTel_() {
        return Tel_;
    }

    public boolean getAuthentication_() {
        return Boolean.TRUE.equals(Authentication_);
    }

    public String getIndustryCode_() {
        return IndustryCode_;
    }
}
