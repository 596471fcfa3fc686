/*
 * Returns the brands and area controls that a supplier account makes available to the current
 * account. It reads the supplier's rows (CorpNo_=supCorpNo) and caches results in a Redis hash
 * keyed by CACHE_KEY plus the current account number. Each method checks its hash field first and
 * falls back to MySQL on a miss. It then writes the result and resets the 900-second expiry of the
 * whole hash. flush deletes that hash, which clears the cached entries of every supplier for the
 * account.
 */
package com.sytenix.cus.services;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.redis.JedisFactory;
import cn.cerc.db.tool.JsonTool;
import cn.cerc.mis.cache.ICookieCache;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.other.MemoryBuffer;

import java.util.HashSet;
import java.util.Set;

import org.springframework.stereotype.Component;

import redis.clients.jedis.Jedis;

import site.diteng.common.admin.other.exception.WorkingException;

/**
 * 此类下所有返回的资料
 * 均为上游帐套与当下帐套之间可用的资料
 */
@Component
public class SupPartInfoSession implements ICookieCache {
    private static final String CACHE_KEY = MemoryBuffer.buildObjectKey(SupPartInfoSession.class, 10);
    private static final int timeout = 60 * 15;

    /**
     * 获取上游帐套，与当前帐套之间可互相使用的品牌资料
     *
     * @param handle    帐套栈
     * @param supCorpNo 上游帐套
     */
    public Set<String> getSupShareBrand(IHandle handle,
            String supCorpNo) throws DataValidateException, WorkingException {
        // 上游帐套不允许为空，单据开单不符合要求
        DataValidateException.stopRun(Lang.as("上游帐套不允许为空"), Utils.isEmpty(supCorpNo));
        // 下游帐套不允许为空，单据开单不符合要求
        DataValidateException.stopRun(Lang.as("下游帐套不允许为空"), Utils.isEmpty(handle.getCorpNo()));

        // Both account numbers are checked as non-empty above, so neither the key nor the field
        // has an empty part.
        String key = String.join(".", CACHE_KEY, handle.getCorpNo());
        String field = String.join(":", "SupShareBrand", supCorpNo);
        try (Jedis redis = JedisFactory.getJedis()) {
            String result = redis.hget(key, field);
            // A null reply means the field is absent; any cached value is decoded to a HashSet and
            // returned without touching the database.
            if (result != null)
                return JsonTool.fromJson(result, HashSet.class, String.class);
        }

        Set<String> collection = new HashSet<>();
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select Brand_ from %s", "SCMSupBrand");
        // Supplier brands with ShareMode_ 2 that are not disabled apply to every customer of that
        // supplier.
        query.addWhere().eq("CorpNo_", supCorpNo).build();
        query.add("and ShareMode_=%s", 2);
        query.add("and Disable_=%s", false);
        query.open();
        while (query.fetch()) {
            collection.add(query.getString("Brand_"));
        }

        MysqlQuery share = new MysqlQuery(handle);
        share.add("select bs.Brand_ from %s bs", "CusShareBrand");
        share.add("inner join %s bi on bs.CorpNo_=bi.CorpNo_ and bs.Brand_=bi.Brand_", "SCMSupBrand");
        // The current account is matched as CusCode_ in the supplier's CusShareBrand, which adds
        // brands shared with it specifically; the join keeps only brands also present in the
        // supplier's SCMSupBrand.
        share.addWhere().eq("bs.CorpNo_", supCorpNo).eq("bs.CusCode_", handle.getCorpNo()).build();
        share.open();
        while (share.fetch()) {
            collection.add(share.getString("Brand_"));
        }

        // 上游未授权，不允许开单
        if (collection.isEmpty())
            throw new WorkingException(Lang.as("上游没有授权任何可用的品牌品牌资料"));

        // Reached only when there is at least one brand, because an empty set throws
        // WorkingException above, so failures are never cached.
        try (Jedis redis = JedisFactory.getJedis()) {
            redis.hset(key, field, JsonTool.toJson(collection));
            redis.expire(key, timeout);
        }
        return collection;
    }

    /**
     * 获取上游设置给下游帐号（品牌＋编号）的区域授权
     *
     * @param handle    帐套栈
     * @param supCorpNo 上游帐套
     * @return DataSet(PartCode_:料号等区域授权资料)
     */
    public DataSet getAreaControl(IHandle handle, String supCorpNo, String cusCode) {
        String key = String.join(".", CACHE_KEY, handle.getCorpNo());
        // The field has the form AreaControl:supCorpNo:cusCode, such as AreaControl:S01:C001.
        String field = String.join(":", "AreaControl", supCorpNo, cusCode);
        try (Jedis redis = JedisFactory.getJedis()) {
            String result = redis.hget(key, field);
            if (!Utils.isEmpty(result))
                return new DataSet().setJson(result);
        }

        DataSet dataSet = new DataSet();
        MysqlQuery cdsArea = new MysqlQuery(handle);
        cdsArea.add("select CusAreaControl_,SalesArea_ from %s", "cusinfo");
        cdsArea.addWhere().eq("CorpNo_", supCorpNo).eq("Code_", cusCode).build();
        // Only customers whose CusAreaControl_ in the supplier's cusinfo is above zero get area
        // rows; others get an empty DataSet, which is also cached.
        cdsArea.add("and CusAreaControl_>0");
        cdsArea.open();
        if (!cdsArea.eof()) {
            MysqlQuery areaD = new MysqlQuery(handle);
            areaD.add("select PartCode_ from %s", "PartAreaD");
            areaD.addWhere().eq("CorpNo_", supCorpNo).eq("CusCode_", cusCode).build();
            // Part codes tied to this customer with Control_=0.
            areaD.add("and Control_=0");
            areaD.openReadonly();
            dataSet.appendDataSet(areaD);
            String salesArea = cdsArea.getString("SalesArea_");
            // When the customer has a sales area, rows of the supplier's other customers in that
            // area with Control_=1 are appended as well, with all PartAreaD columns.
            if (!Utils.isEmpty(salesArea)) {
                areaD.clear();
                areaD.add("select * from %s", "PartAreaD");
                areaD.addWhere()
                        .eq("CorpNo_", supCorpNo)
                        .neq("CusCode_", cusCode)
                        .eq("AreaCode_", salesArea)
                        .build();
                areaD.add("and Control_=1");
                areaD.openReadonly();
                dataSet.appendDataSet(areaD);
            }
        }
        try (Jedis redis = JedisFactory.getJedis()) {
            // Caches empty results as well, then resets the hash expiry.
            redis.hset(key, field, dataSet.json());
            redis.expire(key, timeout);
        }
        return dataSet;
    }

    @Override
    public void flush(IHandle handle) {
        try (Jedis redis = JedisFactory.getJedis()) {
            // Deleting the key drops the cached data of every supplier for the current account.
            redis.del(String.join(".", CACHE_KEY, handle.getCorpNo()));
        }
    }

}
