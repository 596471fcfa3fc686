/*
 * Maps the logistics companies kept by each company onto the MySQL table logisticsused, with one
 * getter and setter per column. @EntityKey makes CorpNo_ plus FastCode_ the lookup key, marks
 * CorpNo_ as the company field and asks for Redis caching of entities found by that key. Three
 * unique indexes apply: UID_ alone, CorpNo_ with FastCode_, and CorpNo_ with FastCode_ and It_.
 * Because the pair is already unique, each company and code has exactly one row and thus one It_.
 */
package com.sytenix.admin.entity;

import cn.cerc.db.core.CacheLevelEnum;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.EntityKey;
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
 * 物流公司明细表
 */
@Component
@Entity
@EntityKey(fields = {"CorpNo_", "FastCode_"}, corpNo = true, cache = CacheLevelEnum.Redis)
@Table(name = "logisticsused", indexes = {
        @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "IX_LogisticsUsed_0", columnList = "CorpNo_,FastCode_,It_", unique = true),
        @Index(name = "CorpNo_", columnList = "CorpNo_,FastCode_", unique = true)
})
@SqlServer(type = SqlServerType.Mysql)
@Description("物流公司明细表")
public class Logisticsused extends CustomEntity {
    // The three categories Level_ can hold; the Level_ column is nullable, so a row may carry none
    // of them.
    public enum LogisticsusedLevel {
        自定义, 系统内置, 平台物流
    }

    // Generated key typed Integer with length 11, while the template entity uses a Long key of
    // length 19.
    @Id
    @GeneratedValue
    @Column(name = "主键UID", length = 11, nullable = false)
    private Integer UID_;
    @Column(name = "企业编号", length = 10, nullable = false)
    private String CorpNo_;
    // Required code that, together with CorpNo_, forms the entity key used for cached lookups.
    @Column(name = "物流公司", length = 20, nullable = false)
    private String FastCode_;
    // Required sequence number with no @Describe default, so it must be set before the row is
    // inserted.
    @Column(name = "序", length = 11, nullable = false)
    private Integer It_;
    @Column(name = "名称", length = 30)
    private String Name_;
    @Column(name = "联系电话", length = 20)
    private String Tel_;
    @Column(name = "备注", length = 100)
    private String Remark_;
    @Column(name = "属性", length = 11)
    private LogisticsusedLevel Level_;
    // The update pair is nullable here, unlike AppUser_ and AppDate_ below, so a row that was
    // never edited may leave both empty.
    @Column(name = "更新人员", length = 10)
    private String UpdateUser_;
    @Column(name = "更新日期", columnDefinition = "datetime")
    private Datetime UpdateDate_;
    @Column(name = "建档人员", length = 10, nullable = false)
    private String AppUser_;
    @Column(name = "建档时间", nullable = false, columnDefinition = "datetime")
    private Datetime AppDate_;

    // Every getter returns the raw boxed value, so unset fields, including a new row's key, come
    // back as null.
    public Integer getUID_() {
        return UID_;
    }

    public void setUID_(Integer UID_) {
        this.UID_ = UID_;
    }

    public String getCorpNo_() {
        return CorpNo_;
    }

    public void setCorpNo_(String corpNo_) {
        CorpNo_ = corpNo_;
    }

    public String getFastCode_() {
        return FastCode_;
    }

    // FastCode_ is part of the entity key, so changing it changes which company-and-code pair this
    // object stands for, and the unique index rejects a second row with the same pair.
    public void setFastCode_(String fastCode_) {
        FastCode_ = fastCode_;
    }

    public Integer getIt_() {
        return It_;
    }

    public void setIt_(Integer it_) {
        It_ = it_;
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

    public LogisticsusedLevel getLevel_() {
        return Level_;
    }

    public void setLevel_(LogisticsusedLevel level_) {
        Level_ = level_;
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
}
