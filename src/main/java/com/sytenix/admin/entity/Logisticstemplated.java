/*
 * Entity for the detail rows of a freight template. Each row belongs to one corporation and
 * template number and names a region of up to four levels (province, city, county, street or
 * town). For that region it stores a first-piece quantity and fee and an additional-piece quantity
 * and fee, together with a sequence number and a send type. It only holds these values; nothing
 * here computes a freight charge from them.
 */
package com.sytenix.admin.entity;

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
 * The unique index allows one row per corporation, template and four-level region; because the
 * Area columns are nullable and MySQL unique indexes accept repeated NULLs, rows that leave an
 * area empty are not kept unique by it.
 */
@Component
@Entity
@Table(name = "logisticstemplated", indexes = { //
        @Index(name = "PRIMARY", columnList = "UID_", unique = true), //
        @Index(name = "IX_Area", columnList = "CorpNo_,LogisticsNo_,Area1_,Area2_,Area3_,Area4_", unique = true) //
})
@SqlServer(type = SqlServerType.Mysql)
@Description("运费模板明细表")
public class Logisticstemplated extends CustomEntity {

    // 主键
    @Id
    @GeneratedValue
    @Column(name = "主键", length = 19, nullable = false)
    private Long UID_;
    // 公司别
    @Column(name = "公司别", length = 10, nullable = false)
    private String CorpNo_;
    // 模板编号
    @Column(name = "模板编号", length = 20, nullable = false)
    private String LogisticsNo_;
    // 序
    @Column(name = "序", length = 11, nullable = false)
    @Describe(def = "0")
    private Integer It_;
    // 运送方式
    @Column(name = "运送方式(0快递1物流)", length = 11, nullable = false)
    @Describe(def = "0")
    private Integer SendType_;
    // 省份
    @Column(name = "省份", length = 30)
    private String Area1_;
    // 城市
    @Column(name = "城市", length = 30)
    private String Area2_;
    // 县区
    @Column(name = "县区", length = 30)
    private String Area3_;
    // 街道/镇
    @Column(name = "街道/镇", length = 30)
    private String Area4_;
    // 首件数量
    @Describe(def = "0.0000")
    @Column(name = "首件数量", precision = 18, scale = 4, nullable = false)
    private Double FirstNum_;
    // 首件运费
    @Describe(def = "0.0000")
    @Column(name = "首件运费", precision = 18, scale = 4, nullable = false)
    private Double FirstAmount_;
    // 续件数量
    @Describe(def = "0.0000")
    @Column(name = "续件数量", precision = 18, scale = 4, nullable = false)
    private Double SecondNum_;
    // 续件运费
    @Describe(def = "0.0000")
    @Column(name = "续件运费", precision = 18, scale = 4, nullable = false)
    private Double SecondAmount_;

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

    // LogisticsNo_ is required and up to 20 characters; together with CorpNo_ it groups a
    // template's rows.
    public void setLogisticsNo_(String logisticsNo_) {
        LogisticsNo_ = logisticsNo_;
    }

    public Integer getIt_() {
        return It_;
    }

    // It_ defaults to 0 and is not in the unique index, so two rows for the same region cannot be
    // told apart by sequence alone.
    public void setIt_(Integer it_) {
        It_ = it_;
    }

    public Integer getSendType_() {
        return SendType_;
    }

    // SendType_ is 0 for express and 1 for freight, per the column label, and defaults to 0; it is
    // not part of the unique index, so one template cannot hold both an express row and a freight
    // row for the same region.
    public void setSendType_(Integer sendType_) {
        SendType_ = sendType_;
    }

    public String getArea1_() {
        return Area1_;
    }

    // Each Area column is optional and holds at most 30 characters; levels run from Area1_
    // (province) down to Area4_ (street or town).
    public void setArea1_(String area1_) {
        Area1_ = area1_;
    }

    public String getArea2_() {
        return Area2_;
    }

    public void setArea2_(String area2_) {
        Area2_ = area2_;
    }

    public String getArea3_() {
        return Area3_;
    }

    public void setArea3_(String area3_) {
        Area3_ = area3_;
    }

    public String getArea4_() {
        return Area4_;
    }

    public void setArea4_(String area4_) {
        Area4_ = area4_;
    }

    public Double getFirstNum_() {
        return FirstNum_;
    }

    // All four quantity and fee columns are not null, keep 4 decimal places, and default to
    // 0.0000.
    public void setFirstNum_(Double firstNum_) {
        FirstNum_ = firstNum_;
    }

    public Double getFirstAmount_() {
        return FirstAmount_;
    }

    public void setFirstAmount_(Double firstAmount_) {
        FirstAmount_ = firstAmount_;
    }

    public Double getSecondNum_() {
        return SecondNum_;
    }

    // SecondNum_ and SecondAmount_ are stored separately from the first-piece values, and no
    // relation between them is checked here.
    public void setSecondNum_(Double secondNum_) {
        SecondNum_ = secondNum_;
    }

    public Double getSecondAmount_() {
        return SecondAmount_;
    }

    public void setSecondAmount_(Double secondAmount_) {
        SecondAmount_ = secondAmount_;
    }
}
