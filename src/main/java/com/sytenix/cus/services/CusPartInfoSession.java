/*
 * Caches brand and area-control lookups for a downstream customer in one Redis hash per current
 * account, reading from the current account's own tables. Each lookup builds its key from
 * CACHE_KEY plus the account number and a field naming the lookup and its arguments. It returns
 * cached JSON on a hit; on a miss it queries MySQL, writes the result back and resets the whole
 * hash's expiry to timeout. flush deletes that hash, which drops every cached field for the
 * account. getSalesCode reads the customer entity directly and does not use the cache.
 */
package com.sytenix.cus.services;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.redis.JedisFactory;
import cn.cerc.db.tool.JsonTool;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.cache.ICookieCache;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.other.MemoryBuffer;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import org.springframework.stereotype.Component;

import redis.clients.jedis.Jedis;

import site.diteng.common.crm.entity.CusInfoEntity;

@LastModified(name = "张三", date = "2023-10-08")
@Component
public class CusPartInfoSession implements ICookieCache {
    /**
     * Every method shares this prefix; appending the account number gives each account its own
     * hash.
     */
    private static final String CACHE_KEY = MemoryBuffer.buildObjectKey(CusPartInfoSession.class, 10);
    /**
     * Expiry in seconds: 60*15 = 900, or 15 minutes. It is reset on the whole hash at every write,
     * so each write extends the life of every field.
     */
    private static final int timeout = 60 * 15;

    /**
     * 获取上游帐套，与当前帐套之间可互相使用的品牌资料
     *
     * @param handle    帐套栈
     * @param cusCorpNo 下游帐套
     */
    public Set<String> getSupShareBrand(IHandle handle, String cusCorpNo) throws DataValidateException {
        // 下游帐套不允许为空，单据开单不符合要求
        DataValidateException.stopRun(Lang.as("下游帐套不允许为空"), Utils.isEmpty(cusCorpNo));

        String key = String.join(".", CACHE_KEY, handle.getCorpNo());
        // The field joins the lookup name and the customer account, such as SupShareBrand:C001, so
        // results for several customers sit side by side in one hash.
        String field = String.join(":", "SupShareBrand", cusCorpNo);
        try (Jedis redis = JedisFactory.getJedis()) {
            String result = redis.hget(key, field);
            // Only a null reply (the field is absent) leads to the database path; a cached set is
            // decoded and returned as it is.
            if (result != null)
                return JsonTool.fromJson(result, Set.class, String.class);
        }

        Set<String> collection = new HashSet<>();
        MysqlQuery query = new MysqlQuery(handle);
        // Brands in SCMSupBrand with ShareMode_ 2 that are not disabled are offered to every
        // customer of the current account.
        query.add("select Brand_ from %s", "SCMSupBrand");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).build();
        query.add("and ShareMode_=%s", 2);
        query.add("and Disable_=%s", false);
        if (!query.open().eof()) {
            query.forEach(row -> {
                collection.add(row.getString("Brand_"));
            });
        }

        MysqlQuery share = new MysqlQuery(handle);
        // Adds brands shared with this customer through CusShareBrand; the inner join keeps only
        // brands that also exist in SCMSupBrand for the same account, and the HashSet drops any
        // brand found by both queries.
        share.add("select bs.Brand_ from %s bs", "CusShareBrand");
        share.add("inner join %s bi on bs.CorpNo_=bi.CorpNo_ and bs.Brand_=bi.Brand_", "SCMSupBrand");
        share.addWhere().eq("bs.CorpNo_", handle.getCorpNo()).eq("bs.CusCode_", cusCorpNo).build();
        share.open();
        if (!share.open().eof()) {
            share.forEach(row -> {
                collection.add(row.getString("Brand_"));
            });
        }

        // 上游未授权，不允许开单
        if (collection.isEmpty())
            throw new DataValidateException(Lang.as("上游没有授权任何可用的品牌品牌资料"));

        // An empty set throws before this point, so empty results are never cached and each such
        // call runs both queries again.
        try (Jedis redis = JedisFactory.getJedis()) {
            redis.hset(key, field, JsonTool.toJson(collection));
            redis.expire(key, timeout);
        }
        return collection;
    }

    /**
     * 获取上游设置给下游帐号（品牌＋编号）的区域授权
     *
     * @param handle 帐套栈
     * @return DataSet(PartCode_:料号等区域授权资料)
     */
    public DataSet getAreaControl(IHandle handle, String supCorpNo, String cusCode) {
        String key = String.join(".", CACHE_KEY, handle.getCorpNo());
        // The field has the form AreaControl:supCorpNo:cusCode, such as AreaControl:S01:C001.
        String field = String.join(":", "AreaControl", supCorpNo, cusCode);
        try (Jedis redis = JedisFactory.getJedis()) {
            String result = redis.hget(key, field);
            // Unlike getSupShareBrand, this treats an empty cached string as a miss.
            if (!Utils.isEmpty(result))
                return new DataSet().setJson(result);
        }

        DataSet dataSet = new DataSet();
        MysqlQuery cdsArea = new MysqlQuery(handle);
        cdsArea.add("select CusAreaControl_,SalesArea_ from %s", "cusinfo");
        cdsArea.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Code_", cusCode).build();
        // Area rows are loaded only when the customer's CusAreaControl_ is above zero; otherwise
        // the empty DataSet is cached and returned.
        cdsArea.add("and CusAreaControl_>0");
        cdsArea.open();
        if (!cdsArea.eof()) {
            MysqlQuery areaD = new MysqlQuery(handle);
            areaD.add("select PartCode_ from %s", "PartAreaD");
            areaD.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("CusCode_", cusCode).build();
            // First part: part codes set for this customer itself with Control_=0.
            areaD.add("and Control_=0");
            areaD.openReadonly();
            dataSet.appendDataSet(areaD);
            String salesArea = cdsArea.getString("SalesArea_");
            // Second part, only when the customer has a sales area: rows of other customers in the
            // same area with Control_=1 are appended after the first part, reusing the cleared
            // query with all columns.
            if (!Utils.isEmpty(salesArea)) {
                areaD.clear();
                areaD.add("select * from %s", "PartAreaD");
                areaD.addWhere()
                        .eq("CorpNo_", handle.getCorpNo())
                        .neq("CusCode_", cusCode)
                        .eq("AreaCode_", salesArea)
                        .build();
                areaD.add("and Control_=1");
                areaD.openReadonly();
                dataSet.appendDataSet(areaD);
            }
        }
        // Empty results are cached too, so a customer without area control reaches the database
        // once per expiry window.
        try (Jedis redis = JedisFactory.getJedis()) {
            redis.hset(key, field, dataSet.json());
            redis.expire(key, timeout);
        }
        return dataSet;
    }

    public String getSalesCode(IHandle handle, String cusCode) {
        Optional<CusInfoEntity> findOne = EntityQuery.findOne(handle, CusInfoEntity.class, cusCode);
        // Falls back to the current user's code when no customer entity matches cusCode.
        return findOne.isPresent() ? findOne.get().getSalesCode_() : handle.getUserCode();
    }

    @Override
    public void flush(IHandle handle) {
        // Deleting the whole key clears every cached lookup for this account at once.
        try (Jedis redis = JedisFactory.getJedis()) {
            redis.del(String.join(".", CACHE_KEY, handle.getCorpNo()));
        }
    }

}
