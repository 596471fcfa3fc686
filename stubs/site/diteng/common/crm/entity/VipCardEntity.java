// Stand-in for the platform's member card entity: the vipcard columns the code reads and writes.
package site.diteng.common.crm.entity;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.EntityKey;
import cn.cerc.mis.ado.CustomEntity;
import site.diteng.common.person.entity.GenderEnum;

@Entity
@EntityKey(fields = {"CorpNo_", "Code_"}, corpNo = true)
@Table(name = "vipcard")
public class VipCardEntity extends CustomEntity {

    @Id
    @GeneratedValue
    private Long UID_;
    private String CorpNo_;
    private String Code_;
    private String OldCode_;
    private String Phone_;
    private String Name_;
    private GenderEnum Sex_;
    private String PYCode_;
    private String Remark_;
    private Integer Status_;
    private Integer Level_;
    private Integer DisAcountType_;
    private Double Discount_;
    private Integer IntegralRate_;
    private Integer Exchange_;
    private Integer Values_;
    private Integer UseValues_;
    private Boolean Default_;
    private String CusCode_;
    private String Tel1_;
    private String Area1_;
    private String Area2_;
    private String Area3_;
    private String Area4_;
    private String Area5_;
    private String Address_;
    private String Longitude_;
    private String Latitude_;
    private Datetime BirthDay_;
    private String WxCode_;
    private Boolean AmountToARRB_;
    private String AppUser_;
    private Datetime AppDate_;
    private String UpdateUser_;
    private Datetime UpdateDate_;

    public void setCorpNo_(String CorpNo_) {
        this.CorpNo_ = CorpNo_;
    }

    public String getCode_() {
        return Code_;
    }

    public void setCode_(String Code_) {
        this.Code_ = Code_;
    }

    public void setOldCode_(String OldCode_) {
        this.OldCode_ = OldCode_;
    }

    public void setPhone_(String Phone_) {
        this.Phone_ = Phone_;
    }

    public String getName_() {
        return Name_;
    }

    public void setName_(String Name_) {
        this.Name_ = Name_;
    }

    public void setSex_(GenderEnum Sex_) {
        this.Sex_ = Sex_;
    }

    public void setPYCode_(String PYCode_) {
        this.PYCode_ = PYCode_;
    }

    public void setRemark_(String Remark_) {
        this.Remark_ = Remark_;
    }

    public void setStatus_(Integer Status_) {
        this.Status_ = Status_;
    }

    public void setLevel_(Integer Level_) {
        this.Level_ = Level_;
    }

    public void setDisAcountType_(Integer DisAcountType_) {
        this.DisAcountType_ = DisAcountType_;
    }

    public void setDiscount_(Double Discount_) {
        this.Discount_ = Discount_;
    }

    public void setIntegralRate_(Integer IntegralRate_) {
        this.IntegralRate_ = IntegralRate_;
    }

    public void setExchange_(Integer Exchange_) {
        this.Exchange_ = Exchange_;
    }

    public Integer getValues_() {
        return Values_;
    }

    public void setValues_(Integer Values_) {
        this.Values_ = Values_;
    }

    public Integer getUseValues_() {
        return UseValues_;
    }

    public void setUseValues_(Integer UseValues_) {
        this.UseValues_ = UseValues_;
    }

    public void setDefault_(Boolean Default_) {
        this.Default_ = Default_;
    }

    public String getCusCode_() {
        return CusCode_;
    }

    public void setCusCode_(String CusCode_) {
        this.CusCode_ = CusCode_;
    }

    public void setTel1_(String Tel1_) {
        this.Tel1_ = Tel1_;
    }

    public void setArea1_(String Area1_) {
        this.Area1_ = Area1_;
    }

    public void setArea2_(String Area2_) {
        this.Area2_ = Area2_;
    }

    public void setArea3_(String Area3_) {
        this.Area3_ = Area3_;
    }

    public void setArea4_(String Area4_) {
        this.Area4_ = Area4_;
    }

    public void setArea5_(String Area5_) {
        this.Area5_ = Area5_;
    }

    public void setAddress_(String Address_) {
        this.Address_ = Address_;
    }

    public void setLongitude_(String Longitude_) {
        this.Longitude_ = Longitude_;
    }

    public void setLatitude_(String Latitude_) {
        this.Latitude_ = Latitude_;
    }

    public void setBirthDay_(Datetime BirthDay_) {
        this.BirthDay_ = BirthDay_;
    }

    public void setWxCode_(String WxCode_) {
        this.WxCode_ = WxCode_;
    }

    public void setAmountToARRB_(Boolean AmountToARRB_) {
        this.AmountToARRB_ = AmountToARRB_;
    }
}
