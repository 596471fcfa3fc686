/*
 * Entity for per-document freight cost lines. Each row ties a corporation, a document date, a
 * document type and number, and a logistics company code to a payer type, a quantity, a unit price
 * and an amount. Its three secondary indexes all start with CorpNo_, so lookups by date, by
 * document number or by logistics company stay within one corporation. None of them is unique, so
 * one document may carry several fee rows.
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
 * Index column order matters: IX_TBDate_ helps a query that filters on CorpNo_ and TBDate_ without
 * TB_, but not one that filters on TB_ alone.
 */
@Component
@Entity
@Table(name = "logisticsfees", indexes = { //
        @Index(name = "PRIMARY", columnList = "UID_", unique = true), //
        @Index(name = "IX_TBDate_", columnList = "CorpNo_,TBDate_,TB_"), //
        @Index(name = "IX_TBNo_", columnList = "CorpNo_,TBNo_"), //
        @Index(name = "IX_LogisCode_", columnList = "CorpNo_,Logistics_") //
})
@SqlServer(type = SqlServerType.Mysql)
@Description("快递费用明细表")
public class Logisticsfees extends CustomEntity {

    // UID_
    @Column(name = "UID_", length = 19, nullable = false)
    @Id
    @GeneratedValue
    private Long UID_;
    // 公司别
    @Column(name = "公司别", length = 10, nullable = false)
    private String CorpNo_;
    // 日期
    @Column(name = "日期", nullable = false, columnDefinition = "datetime")
    private Datetime TBDate_;
    // 单别
    @Column(name = "单别", length = 4, nullable = false)
    private String TB_;
    // 单号
    @Column(name = "单号", length = 20, nullable = false)
    private String TBNo_;
    // 物流公司
    @Column(name = "物流公司", length = 10, nullable = false)
    private String Logistics_;
    // 类型
    @Column(name = "类型(0.客付1.自付)", length = 11, nullable = false)
    private Integer Type_;
    // 体积
    @Describe(def = "0.0000")
    @Column(name = "体积", precision = 18, scale = 4, nullable = false)
    private Double Num_;
    // 单价
    @Describe(def = "0.0000")
    @Column(name = "单价", precision = 18, scale = 4, nullable = false)
    private Double OriUP_;
    // 金额
    @Describe(def = "0.0000")
    @Column(name = "金额", precision = 18, scale = 4, nullable = false)
    private Double OriAmount_;

    public Long getUID_() {
        return UID_;
    }

    // UID_ is a generated long key and the only unique column.
    public void setUID_(Long UID_) {
        this.UID_ = UID_;
    }

    public String getCorpNo_() {
        return CorpNo_;
    }

    public void setCorpNo_(String corpNo_) {
        // CorpNo_ leads every secondary index, so queries that omit it cannot use them.
        CorpNo_ = corpNo_;
    }

    public Datetime getTBDate_() {
        return TBDate_;
    }

    public void setTBDate_(Datetime TBDate_) {
        this.TBDate_ = TBDate_;
    }

    public String getTB_() {
        return TB_;
    }

    public void setTB_(String TB_) {
        this.TB_ = TB_;
    }

    public String getTBNo_() {
        return TBNo_;
    }

    public void setTBNo_(String TBNo_) {
        this.TBNo_ = TBNo_;
    }

    public String getLogistics_() {
        return Logistics_;
    }

    public void setLogistics_(String logistics_) {
        // Logistics_ holds at most 10 characters and is required.
        Logistics_ = logistics_;
    }

    public Integer getType_() {
        return Type_;
    }

    public void setType_(Integer type_) {
        // The column label lists 0 as paid by the customer and 1 as paid by the company; this
        // setter accepts any integer.
        Type_ = type_;
    }

    public Double getNum_() {
        return Num_;
    }

    public void setNum_(Double num_) {
        // The column behind Num_ is labelled as volume; it keeps 4 decimal places and defaults to
        // 0.0000.
        Num_ = num_;
    }

    public Double getOriUP_() {
        return OriUP_;
    }

    public void setOriUP_(Double oriUP_) {
        OriUP_ = oriUP_;
    }

    public Double getOriAmount_() {
        return OriAmount_;
    }

    public void setOriAmount_(Double oriAmount_) {
        // OriAmount_ is stored independently: setting Num_ to 2 and OriUP_ to 5 does not make
        // OriAmount_ 10, so callers must set all three consistently.
        OriAmount_ = oriAmount_;
    }

}
