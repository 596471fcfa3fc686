/*
 * Returns the part codes that the current corp has marked as collected (IsCollect_ = 1) in the
 * collect table for one supplier corp, named in the request head. The result is the read-only
 * query itself, flagged ok.
 */
package com.sytenix.cus.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.core.CustomEntityService;

import jakarta.persistence.Column;

import java.util.List;

import org.springframework.stereotype.Component;

/**
 * 查询本账套已收藏的指定供应商商品
 */
@LastModified(name = "张三", date = "2023-10-08")
@Component
public class SvrCusShareBrandCollectPart extends CustomEntityService<SvrCusShareBrandCollectPart.HeadInEntity, CustomEntity, CustomEntity, CustomEntity> {
    /**
     * The request head carries a single field, the supplier corp code. It is declared required,
     * with a length of 10.
     */
    public static class HeadInEntity extends CustomEntity {
        /**
         * 供应商账套
         */
        @Column(name = "供应商账套", length = 10, nullable = false)
        String SupCorpNo_;
    }

    @Override
    protected DataSet process(IHandle handle, HeadInEntity headIn, List<CustomEntity> bodyIn) throws DataException {
        String supCorp = headIn.SupCorpNo_;
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select PartCode_ from %s", "collect");
        // Corp, supplier and the collected flag are all required to match.
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("SupCorpNo_", supCorp).eq("IsCollect_", 1).build();
        query.openReadonly();
        return query.setOk();
    }


}
