/*
 * Entity for a table that registers logistics companies, each with a code, a name, an optional
 * phone number and a remark. It also holds audit fields for who created and who last updated each
 * row, and when, plus an update key and a level. Getters and setters only store and return the
 * values, without checks, so the length and not-null limits in the column annotations are not
 * enforced by this class.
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
 * Code_ has a unique index of its own and the table has no corporation column, so each company
 * code can appear only once across all corporations.
 */
@Component
@Entity
@Table(name = "logistics", indexes = { //
        @Index(name = "PRIMARY", columnList = "UID_", unique = true), //
        @Index(name = "Code_", columnList = "Code_", unique = true) //
})
@SqlServer(type = SqlServerType.Mysql)
@Description("物流公司登记表")
public class Logistics extends CustomEntity {

    // 主键
    @Id
    @GeneratedValue
    @Column(name = "主键", length = 10, nullable = false)
    private Integer UID_;
    // 物流公司编号
    @Column(name = "物流公司", length = 20, nullable = false)
    private String Code_;
    // 物流公司名称
    @Column(name = "公司名称", length = 30, nullable = false)
    private String Name_;
    // 物流公司电话
    @Column(name = "电话号码", length = 20)
    private String Tel_;
    // 备注
    @Column(name = "备注", length = 100)
    private String Remark_;
    // 更新人员
    @Column(name = "更新人员", length = 10, nullable = false)
    private String UpdateUser_;
    // 更新时间
    @Column(name = "更新时间", nullable = false, columnDefinition = "datetime")
    private Datetime UpdateDate_;
    // 建档人员
    @Column(name = "建档人员", length = 10, nullable = false)
    private String AppUser_;
    // 建档时间
    @Column(name = "建档时间", nullable = false, columnDefinition = "datetime")
    private Datetime AppDate_;
    // 更新ID
    @Column(name = "更新ID", length = 38, nullable = false)
    private String UpdateKey_;
    // 级别
    @Column(name = "Level_", length = 11, nullable = false)
    @Describe(def = "0")
    private Integer Level_;

    public Integer getUID_() {
        return UID_;
    }

    // UID_ is declared @GeneratedValue under a unique PRIMARY index, so any value set here must
    // not repeat an existing row's key.
    public void setUID_(Integer UID_) {
        this.UID_ = UID_;
    }

    public String getCode_() {
        return Code_;
    }

    // Code_ is not null, at most 20 characters, and unique; a second row with the same code breaks
    // the unique index.
    public void setCode_(String code_) {
        Code_ = code_;
    }

    public String getName_() {
        return Name_;
    }

    public void setName_(String name_) {
        Name_ = name_;
    }

    public String getTel_() {
        return Tel_;
    }

    public void setTel_(String tel_) {
        Tel_ = tel_;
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

    // UpdateUser_ and AppUser_ are both not null and at most 10 characters.
    public void setUpdateUser_(String updateUser_) {
        UpdateUser_ = updateUser_;
    }

    public Datetime getUpdateDate_() {
        return UpdateDate_;
    }

    // UpdateDate_ and AppDate_ map to not-null datetime columns, so both must be set before a row
    // is saved.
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

    public String getUpdateKey_() {
        return UpdateKey_;
    }

    // UpdateKey_ is a required column of at most 38 characters.
    public void setUpdateKey_(String updateKey_) {
        UpdateKey_ = updateKey_;
    }

    public Integer getLevel_() {
        return Level_;
    }

    // Level_ declares 0 as its default through @Describe and is not null.
    public void setLevel_(Integer level_) {
        Level_ = level_;
    }
}
