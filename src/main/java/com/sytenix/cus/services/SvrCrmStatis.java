/*
 * Serves customer-management dashboard figures for the caller's corporation: a three-row summary,
 * customer counts per price level, and a top-areas breakdown. Each figure is read first from Redis
 * under a key built from the method name and corp number. Only on a missing or unusable cached
 * value is it computed from MySQL, or for salespeople from a remote user lookup, and then written
 * back with a five-minute expiry. getData combines three private counters that each keep their own
 * cache entry, so one summary can mix counts cached at different moments.
 */
package com.sytenix.cus.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.redis.JedisFactory;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IService;
import cn.cerc.mis.other.MemoryBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import redis.clients.jedis.Jedis;

import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.csp.api.ApiUserInfoManage;
import site.diteng.csp.api.CspServer;

@Component
@Scope("prototype")
@Description("客户管理MC统计")
public class SvrCrmStatis implements IService {

    private static final Logger log = LoggerFactory.getLogger(SvrCrmStatis.class);

    /**
     * Cache lifetime in seconds passed to setex, so 300 seconds.
     */
    private final static int TIMEOUT_5_MINUTES = 60 * 5;

    /**
     * 统计客户数、会员以及业务人员数
     */
    @Description("统计客户数、会员以及业务人员数")
    public DataSet getData(IHandle handle, DataRow headIn) {
        // Returns exactly three rows in this order. Each row has a translated label in key_, a
        // fixed identifier in code_ and the count in value_.
        DataSet ds = new DataSet();
        int cusTotal = getCusNum(handle);
        ds.append().setValue("key_", Lang.as("客户数")).setValue("code_", "customer_total_").setValue("value_", cusTotal);

        int vipTotal = getVipNum(handle);
        ds.append().setValue("key_", Lang.as("会员数")).setValue("code_", "member_total_").setValue("value_", vipTotal);

        int saleTotal = getSaleNum(handle);
        ds.append().setValue("key_", Lang.as("业务人员数")).setValue("code_", "payment_collection_total_").setValue("value_", saleTotal);
        return ds.setOk();
    }

    /**
     * 按取价级别统计客户数
     */
    @Description("按地区统计客户数(显示前4与其它)")
    public DataSet getLineData1(IHandle handle, DataRow headIn) {
        // The corp number is part of the key, so one corporation's cached result is never served
        // to another.
        String key = MemoryBuffer.buildObjectKey(SvrCrmStatis.class, String.join(".", "getLineData1", handle.getCorpNo()), 10);
        DataSet dataSet = new DataSet();
        String json = null;
        try (Jedis redis = JedisFactory.getJedis()) {
            json = redis.get(key);
        }
        if (!Utils.isEmpty(json)) {
            dataSet.setJson(json);
            // A cached JSON that parses to zero rows is treated as a miss and recomputed.
            if (dataSet.size() > 0) {
                return dataSet.setOk();
            }
        }

        // 缓存中没有数据，使用Mysql查询
        MysqlQuery query = new MysqlQuery(handle);
        // Groups active customers by OutUPLevel_. A level with no customers yields no SQL row, and
        // the loop below fills that gap.
        query.add("select OutUPLevel_,count(*) as value_ from %s", "cusinfo");
        query.addWhere().eq("CorpNo_", handle.getCorpNo())
                .eq("Disable_", false).build();
        query.add("group by OutUPLevel_");
        query.openReadonly();

        // Each enum level is matched to a grouped row by its ordinal. A found row only gets its
        // translated name_. A missing level is appended with value_ 0, so fill rows come after the
        // SQL rows rather than in ordinal order. A stored level that matches no ordinal keeps its
        // row but gets no name_.
        for (int i = 0; i < CusInfoEntity.OutUPLevelEnum.values().length; i++) {
            CusInfoEntity.OutUPLevelEnum level = CusInfoEntity.OutUPLevelEnum.values()[i];
            if (query.locate("OutUPLevel_", level.ordinal())) {
                query.setValue("name_", Lang.get(CusInfoEntity.OutUPLevelEnum.class, level.ordinal(), level.title()));
            } else {
                query.append().setValue("OutUPLevel_", level.ordinal())
                        .setValue("value_", 0)
                        .setValue("name_", Lang.get(CusInfoEntity.OutUPLevelEnum.class, level.ordinal(), level.title()));
            }
        }

        //存redis
        try (Jedis redis = JedisFactory.getJedis()) {
            // The cached JSON includes the zero-filled rows, so a cache hit returns the same shape
            // as a fresh query.
            redis.setex(key, TIMEOUT_5_MINUTES, query.json());
        }
        return query.setOk();
    }

    /**
     * 按地区统计客户数(显示前4与其它)
     */
    @Description("按取价级别统计客户")
    public DataSet getPieData1(IHandle handle, DataRow headIn) {
        String key = MemoryBuffer.buildObjectKey(SvrCrmStatis.class, String.join(".", "getPieData1", handle.getCorpNo()), 10);
        DataSet dataSet = new DataSet();
        String json = null;
        try (Jedis redis = JedisFactory.getJedis()) {
            json = redis.get(key);
        }
        if (!Utils.isEmpty(json)) {
            dataSet.setJson(json);
            if (dataSet.size() > 0) {
                return dataSet.setOk();
            }
        }
        //缓存中没有数据，使用Mysql查询
        MysqlQuery query = new MysqlQuery(handle);
        // Grouping on ifnull(Area1_,'') puts null and blank areas into one group. Rows are sorted
        // by count, largest first, so the first rows are the biggest areas.
        query.add("select Area1_ name_,count(UID_) as value_ from %s", "cusinfo");
        query.addWhere().eq("CorpNo_", handle.getCorpNo())
                .eq("Disable_", false)
                // 此处只统计批发模式的客户，零售模式的客户不做统计
                .eq("SalesMode_", CusInfoEntity.SalesMode.批发模式)
                .build();
        query.add("group by ifnull(Area1_,'')");
        query.add("order by value_ desc");
        query.openReadonly();
        // The total covers every area before trimming, so the remainder row can be computed as
        // total minus the kept rows.
        int total = query.records().stream().mapToInt(row -> row.getInt("value_")).sum();
        DataSet dataOut = new DataSet();
        query.first();
        int sum = 0;
        // Keeps the first four fetched areas and folds the rest into one row. Example: counts 10,
        // 8, 5, 3, 2, 1 give a total of 29 and a kept sum of 26. On the fifth row, 其他 is appended
        // with 29 - 26 = 3 and the loop stops. With four or fewer areas, no 其他 row is added.
        while (query.fetch()) {
            int num = query.getInt("value_");
            if (query.recNo() > 4) {
                dataOut.append().setValue("name_", Lang.as("其他")).setValue("value_", total - sum);
                break;
            }
            sum += num;
            // The group for customers with no area has no name_ value, so it is labelled as an
            // unfilled province.
            dataOut.append().setValue("name_", query.current().hasValue("name_") ? query.getString("name_") : Lang.as("未填写省份")).setValue("value_", num);
        }

        //存redis
        try (Jedis redis = JedisFactory.getJedis()) {
            redis.setex(key, TIMEOUT_5_MINUTES, dataOut.json());
        }
        return dataOut.setOk();
    }

    /**
     * 获取客户总数
     */
    private int getCusNum(IHandle handle) {
        String key = MemoryBuffer.buildObjectKey(SvrCrmStatis.class, String.join(".", "getCusNum", handle.getCorpNo()), 10);
        try (Jedis redis = JedisFactory.getJedis()) {
            String num = redis.get(key);
            // An empty or non-numeric cached value falls through to a fresh count.
            if (!Utils.isEmpty(num) && Utils.isNumeric(num)) {
                return Integer.valueOf(num);
            }
        }
        // 缓存中没有数据，使用Mysql查询
        MysqlQuery query = new MysqlQuery(handle);
        // Counts only active wholesale customers. count(*) always yields one row, so getInt below
        // reads it without positioning.
        query.add("select count(*) as cus_num_ from %s", "cusinfo");
        query.addWhere().eq("CorpNo_", handle.getCorpNo())
                .eq("Disable_", false)
                // 此处只统计批发模式的客户，零售模式的客户不做统计
                .eq("SalesMode_", CusInfoEntity.SalesMode.批发模式)
                .build();
        query.openReadonly();
        int num = query.getInt("cus_num_");
        //存redis
        try (Jedis redis = JedisFactory.getJedis()) {
            redis.setex(key, TIMEOUT_5_MINUTES, String.valueOf(num));
        }
        return num;
    }

    /**
     * 获取会员总数
     */
    private int getVipNum(IHandle handle) {
        String key = MemoryBuffer.buildObjectKey(SvrCrmStatis.class, String.join(".", "getVipNum", handle.getCorpNo()), 10);
        try (Jedis redis = JedisFactory.getJedis()) {
            String num = redis.get(key);
            if (!Utils.isEmpty(num) && Utils.isNumeric(num)) {
                return Integer.valueOf(num);
            }
        }
        //缓存中没有数据，使用Mysql查询
        MysqlQuery query = new MysqlQuery(handle);
        // The member count is the number of active retail-mode customers.
        query.add("select count(*) as vip_num_ from %s", "cusinfo");
        query.addWhere().eq("CorpNo_", handle.getCorpNo())
                .eq("Disable_", false)
                // 此处只统计零售模式的客户，批发模式的客户不做统计
                .eq("SalesMode_", CusInfoEntity.SalesMode.零售模式)
                .build();
        query.openReadonly();
        int num = query.getInt("vip_num_");
        //存redis
        try (Jedis redis = JedisFactory.getJedis()) {
            redis.setex(key, TIMEOUT_5_MINUTES, String.valueOf(num));
        }
        return num;
    }

    /**
     * 获取业务人员总数
     */
    private int getSaleNum(IHandle handle) {
        String key = MemoryBuffer.buildObjectKey(SvrCrmStatis.class, String.join(".", "getSaleNum", handle.getCorpNo()), 10);
        try (Jedis redis = JedisFactory.getJedis()) {
            String num = redis.get(key);
            if (!Utils.isEmpty(num) && Utils.isNumeric(num)) {
                return Integer.valueOf(num);
            }
        }
        //缓存中没有数据，使用Mysql查询
        MysqlQuery query = new MysqlQuery(handle);
        // Collects the distinct salesperson codes assigned to customers of this corporation.
        query.add("select distinct SalesCode_ as UserCode_ from %s", "CusSales");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).build();
        query.openReadonly();
        // The query itself is the request: its head carries CorpNo_ and Enabled_ and its rows
        // carry the codes. The result is the number of user rows the remote call returns, not the
        // number of distinct codes.
        query.head().setValue("CorpNo_", handle.getCorpNo())
                .setValue("Enabled_", true);

        int saleNum = 0;
        // With no assigned codes the remote call is skipped, and 0 is cached like any other
        // result.
        if (query.size() != 0) {
            // 调用ApiUserInfoManage根据用户代码批量获取用户信息
            DataSet callRemote = CspServer.target(ApiUserInfoManage.class).getUserByUserCodes(handle, query);
            if (callRemote.isOk()){
                saleNum = callRemote.size();
            } else {
                // On a remote failure the count stays 0 and is returned without being cached.
                log.error("查询业务人员数失败 {}", callRemote.message());
                return saleNum;
            }
        }
        //存redis
        try (Jedis redis = JedisFactory.getJedis()) {
            redis.setex(key, TIMEOUT_5_MINUTES, String.valueOf(saleNum));
        }
        return saleNum;
    }

    /**
     * Standalone entry point that only passes this class to ServiceSign.buildSourceCode.
     */
    public static void main(String[] args) {
        ServiceSign.buildSourceCode(SvrCrmStatis.class);
    }

}
