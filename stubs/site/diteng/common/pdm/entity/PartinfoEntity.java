// Stand-in for the platform's product entity: the PartInfo prices the code reads and writes.
package site.diteng.common.pdm.entity;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import cn.cerc.db.core.EntityKey;
import cn.cerc.mis.ado.CustomEntity;

@Entity
@EntityKey(fields = {"CorpNo_", "Code_"}, corpNo = true)
@Table(name = "partinfo")
public class PartinfoEntity extends CustomEntity {

    @Id
    @GeneratedValue
    private Long UID_;
    private String CorpNo_;
    private String Code_;
    private Double InUP_;
    private Double OutUP_;
    private Double OutUP2_;
    private Double ListUP_;

    public Double getInUP_() {
        return InUP_;
    }

    public void setInUP_(Double InUP_) {
        this.InUP_ = InUP_;
    }

    public Double getOutUP_() {
        return OutUP_;
    }

    public void setOutUP_(Double OutUP_) {
        this.OutUP_ = OutUP_;
    }

    public Double getOutUP2_() {
        return OutUP2_;
    }

    public void setOutUP2_(Double OutUP2_) {
        this.OutUP2_ = OutUP2_;
    }

    public Double getListUP_() {
        return ListUP_;
    }

    public void setListUP_(Double ListUP_) {
        this.ListUP_ = ListUP_;
    }
}
