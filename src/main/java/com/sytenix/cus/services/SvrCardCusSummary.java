/*
 * Builds a corp-level customer summary card of three rows, each with a translated label in key_, a
 * fixed code in code_ and a count in value_. The customer and member counts come from the current
 * corp's cusinfo rows that are not disabled, split by wholesale versus retail sales mode. The
 * sales staff count takes customer-salesperson links from CusSales and resolves their user codes
 * through a remote user service. Each count is read from the rows left after
 * CommonResourceAuthUtils.hookUnauthorizedCus has run on the query, so it can differ between users
 * of the same corp.
 */
package com.sytenix.cus.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.ado.EmptyEntity;
import cn.cerc.mis.core.CustomEntityService;
import cn.cerc.mis.core.ServiceCache;
import cn.cerc.mis.core.ServiceCacheLevel;
import cn.cerc.mis.security.Permission;

import jakarta.persistence.Column;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.utils.CommonResourceAuthUtils;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.my.forms.ui.IVuiReportGroup;
import site.diteng.common.my.other.CardGroup;
import site.diteng.csp.api.ApiUserInfoManage;
import site.diteng.csp.api.CspServer;

/**
 * Results are cached per corp with an expire of 1800, so the counts can lag behind data changes
 * for up to that period.
 */
@CardGroup("Crm")
@LastModified(name = "王小明", date = "2023-11-28")
@Component
@Description("客户数据摘要")
@Permission("sell.base.manage")
@ServiceCache(expire = 1800L, level = ServiceCacheLevel.corp)
public class SvrCardCusSummary
    extends CustomEntityService<EmptyEntity, EmptyEntity, EmptyEntity, SvrCardCusSummary.BodyOutEntity>
    implements IVuiReportGroup {
    private static Logger log = LoggerFactory.getLogger(SvrCardCusSummary.class);
    public static final String title = "客户数据摘要";

    /**
     * Declares key_ and value_ as the card's output columns; process also writes a code_ column
     * that is not declared here.
     */
    public static class BodyOutEntity extends CustomEntity {
        @Column(length = 20, name = "键")
        String key_;
        @Column(length = 20, name = "值")
        Integer value_;
    }

    @Override
    protected DataSet process(IHandle handle, EmptyEntity headIn, List<EmptyEntity> bodyIn) throws DataException {
        DataSet dataOut = new DataSet();
        // Row order is fixed as customers, members, then sales staff, and each append starts a new
        // row that the chained setValue calls fill.
        dataOut.append().setValue("key_", Lang.as("客户数")).setValue("code_", "customer_total_")
            .setValue("value_", getCusNum(handle));
        dataOut.append().setValue("key_", Lang.as("会员数")).setValue("code_", "member_total_")
            .setValue("value_", getVipNum(handle));
        dataOut.append().setValue("key_", Lang.as("业务人员数")).setValue("code_", "payment_collection_total_")
            .setValue("value_", getSaleNum(handle));
        return dataOut.setOk();
    }

    /**
     * Counts wholesale-mode customers by loading their codes rather than using count(*), because
     * the hook works on the loaded rows by Code_ and size() is read only after it has run.
     */
    private int getCusNum(IHandle handle) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select Code_ from %s", "cusinfo");
        query.addWhere()
            .eq("CorpNo_", handle.getCorpNo())
            .eq("Disable_", false)
            .eq("SalesMode_", CusInfoEntity.SalesMode.批发模式)
            .build();
        query.openReadonly();
        CommonResourceAuthUtils.hookUnauthorizedCus(handle, query, "Code_");
        query.first();
        return query.size();
    }

    /**
     * Same as getCusNum but for retail-mode customers, which this card labels as members.
     */
    private int getVipNum(IHandle handle) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select Code_ from %s", "cusinfo");
        query.addWhere()
            .eq("CorpNo_", handle.getCorpNo())
            .eq("Disable_", false)
            .eq("SalesMode_", CusInfoEntity.SalesMode.零售模式)
            .build();
        query.openReadonly();
        CommonResourceAuthUtils.hookUnauthorizedCus(handle, query, "Code_");
        query.first();
        return query.size();
    }

    private int getSaleNum(IHandle handle) {
        // 商务数量
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select SalesCode_ as UserCode_, CusCode_ from %s", "CusSales");
        query.addWhere().eq("CorpNo_", handle.getCorpNo())
            .eq("Source_", 0)
            .build();
        query.openReadonly();
        // 补成正常字段用来调用授权钩子
        query.head().setValue("CorpNo_", handle.getCorpNo()).setValue("Enabled_", true);
        CommonResourceAuthUtils.hookUnauthorizedCus(handle, query, "CusCode_");

        query.first();

        int saleNum = 0;
        // With no links left after the hook, returns 0 without calling the remote service.
        if (query.eof()) {
            return saleNum;
        }
        // The whole query is passed as the list of user codes, with UserCode_ aliased from
        // SalesCode_, and the row count of the remote result becomes the staff number.
        DataSet callRemote = CspServer.target(ApiUserInfoManage.class).getUserByUserCodes(handle, query);
        if (callRemote.isOk()) {
            saleNum = callRemote.size();
        } else {
            log.error("查询业务人员数失败 {}", callRemote.message());
        }
        return saleNum;
    }
}
