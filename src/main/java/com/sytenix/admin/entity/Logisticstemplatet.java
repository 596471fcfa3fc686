/*
 * Maps one freight template per company and template number onto the MySQL table
 * logisticstemplatet, with a plain getter and setter for each column and no other logic. The
 * composite unique index on CorpNo_ and LogisticsNo_ lets a template number repeat across
 * companies but not within one. Defaults for status, default flag, free-shipping threshold and
 * default freight come from @Describe, and four audit columns record who created and who last
 * updated the row.
 */
package com.sytenix.admin.entity;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Describe;
import cn.cerc.db.core.SqlServer;
import cn.cerc.db.core.SqlServerType;
import cn.cerc.mis.ado.CustomEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Table;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

/**
 * 运费模板总表
 */
@Component
@Entity
@Table(name = "logisticstemplatet", indexes = {
        @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "IX_CorpNo_", columnList = "CorpNo_,LogisticsNo_", unique = true)
})
@SqlServer(type = SqlServerType.Mysql)
@Description("运费模板总表")
public class Logisticstemplatet extends CustomEntity {
    // Generated primary key, also covered by the unique PRIMARY index; as a boxed Long it is null
    // on a freshly constructed instance.
    @Id
    @GeneratedValue
    @Column(name = "主键", length = 19, nullable = false)
    private Long UID_;
    // Company code; it is the first half of the unique pair with LogisticsNo_, so two templates of
    // one company can never share a number.
    @Column(name = "公司别", length = 10, nullable = false)
    private String CorpNo_;
    @Column(name = "模板编号", length = 20, nullable = false)
    private String LogisticsNo_;
    @Column(name = "模板标题", length = 50)
    private String Subject_;
    // The column label lists codes 0, 1 and 2, and @Describe makes 0 the default for a new row;
    // the setter accepts any Integer, so keeping to those codes is up to the caller.
    @Column(name = "状态(0草稿1启用2停用)", length = 11, nullable = false)
    @Describe(def = "0")
    private Integer Status_;
    // Stored in a one-character column with default 0, so a new row starts as not the default
    // template.
    @Column(name = "默认模板", length = 1, nullable = false)
    @Describe(def = "0")
    private Boolean Default_;
    // Required integer amount with default -1 set by @Describe rather than 0, so code reading it
    // must handle a negative value.
    @Column(name = "包邮最低金额", length = 11, nullable = false)
    @Describe(def = "-1")
    private Integer LessAmount_;
    @Column(name = "备注", length = 100)
    private String Remark_;
    @Column(name = "更新人员", length = 10, nullable = false)
    private String UpdateUser_;
    // Both timestamps use the framework Datetime type mapped to a MySQL datetime column, and both
    // are required.
    @Column(name = "更新时间", nullable = false, columnDefinition = "datetime")
    private Datetime UpdateDate_;
    @Column(name = "建档人员", length = 10, nullable = false)
    private String AppUser_;
    @Column(name = "建档时间", nullable = false, columnDefinition = "datetime")
    private Datetime AppDate_;
    // Required integer amount, defaulting to 0 for a new row.
    @Column(name = "默认运费", length = 11, nullable = false)
    @Describe(def = "0")
    private Integer DefaultFreightAmount_;

    // Getters return the boxed field as is, so a field never set gives null, and unboxing it into
    // an int throws NullPointerException.
    public Long getUID_() {
        return UID_;
    }

    public void setUID_(Long UID_) {
        this.UID_ = UID_;
    }

    public String getCorpNo_() {
        return CorpNo_;
    }

    public void setCorpNo_(String corpNo_) {
        CorpNo_ = corpNo_;
    }

    public String getLogisticsNo_() {
        return LogisticsNo_;
    }

    public void setLogisticsNo_(String logisticsNo_) {
        LogisticsNo_ = logisticsNo_;
    }

    public String getSubject_() {
        return Subject_;
    }

    public void setSubject_(String subject_) {
        Subject_ = subject_;
    }

    public Integer getStatus_() {
        return Status_;
    }

    public void setStatus_(Integer status_) {
        Status_ = status_;
    }

    public Boolean getDefault_() {
        return Default_;
    }

    public void setDefault_(Boolean default_) {
        Default_ = default_;
    }

    public Integer getLessAmount_() {
        return LessAmount_;
    }

    public void setLessAmount_(Integer lessAmount_) {
        LessAmount_ = lessAmount_;
    }

    public String getRemark_() {
        return Remark_;
    }

    public void setRemark_(String remark_) {
        Remark_ = remark_;
    }

    public String getUpdateUser_() {
        return UpdateUser_;
    }

    public void setUpdateUser_(String updateUser_) {
        UpdateUser_ = updateUser_;
    }

    public Datetime getUpdateDate_() {
        return UpdateDate_;
    }

    public void setUpdateDate_(Datetime updateDate_) {
        UpdateDate_ = updateDate_;
    }

    public String getAppUser_() {
        return AppUser_;
    }

    public void setAppUser_(String appUser_) {
        AppUser_ = appUser_;
    }

    public Datetime getAppDate_() {
        return AppDate_;
    }

    public void setAppDate_(Datetime appDate_) {
        AppDate_ = appDate_;
    }

    public Integer getDefaultFreightAmount_() {
        return DefaultFreightAmount_;
    }

    // Like every setter here it only assigns, with no range or null check, so validation has to
    // happen before the entity is saved.
    public void setDefaultFreightAmount_(Integer defaultFreightAmount_) {
        DefaultFreightAmount_ = defaultFreightAmount_;
    }
}
