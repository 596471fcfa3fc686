// Stand-in for the platform's customer entity: the cusinfo columns the code reads and writes.
package site.diteng.common.crm.entity;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.ado.CustomEntity;

@Entity
@EntityKey(fields = {"CorpNo_", "Code_"}, corpNo = true)
@Table(name = "cusinfo")
public class CusInfoEntity extends CustomEntity {

    /** SalesMode_, stored by ordinal: 0 wholesale, 1 retail. */
    public enum SalesMode {
        批发模式, 零售模式
    }

    /** OutUPLevel_, stored by ordinal: the price a customer buys at. */
    public enum OutUPLevelEnum {
        出厂价, 批发价, 零售价, 进货价, 会员价;

        public String title() {
            return Lang.as(name());
        }
    }

    @Id
    @GeneratedValue
    private Long UID_;
    private String CorpNo_;
    private String Code_;
    private String ShortName_;
    private String Name_;
    private String Tel1_;
    private String SalesCode_;
    private String AccCode_;
    private Double Discount_;
    private String CusType_;
    private Integer OutUPLevel_;
    private Boolean Final_;
    private Double ChannelCostRate_;

    public String getShortName_() {
        return ShortName_;
    }

    public String getName_() {
        return Name_;
    }

    public String getTel1_() {
        return Tel1_;
    }

    public String getSalesCode_() {
        return SalesCode_;
    }

    public String getAccCode_() {
        return AccCode_;
    }

    public Double getDiscount_() {
        return Discount_;
    }

    public String getCusType_() {
        return CusType_;
    }

    public Integer getOutUPLevel_() {
        return OutUPLevel_;
    }

    public Boolean getFinal_() {
        return Final_;
    }

    public void setChannelCostRate_(Double ChannelCostRate_) {
        this.ChannelCostRate_ = ChannelCostRate_;
    }
}
