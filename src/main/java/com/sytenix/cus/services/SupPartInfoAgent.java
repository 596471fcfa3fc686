/*
 * Gathers a supplier's advertised goods for the current account, grouped by the display categories
 * that items() returns, and caches the list in a Redis hash for each account. The hash field is
 * the supplier code and customer type. On a miss, every category except the -2 entry is fetched
 * through the local getSupPartList service with flags specific to that category. Each non-empty
 * result is kept as a PartInfo that holds the category key and the DataSet as JSON. flush removes
 * the account's whole hash.
 */
package com.sytenix.cus.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.redis.JedisFactory;
import cn.cerc.db.tool.JsonTool;
import cn.cerc.mis.cache.ICookieCache;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.other.MemoryBuffer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bouncycastle.crypto.RuntimeCryptoException;
import org.springframework.stereotype.Component;

import redis.clients.jedis.Jedis;

import site.diteng.common.sign.CrmServices;

@Component
public class SupPartInfoAgent implements ICookieCache {
    private static final String CACHE_KEY = MemoryBuffer.buildObjectKey(SupPartInfoAgent.class, 10);

    public Map<String, String> items() {
        // LinkedHashMap keeps insertion order, so the PartInfo list follows it: 98, then 1 to 4,
        // then 99.
        Map<String, String> items = new LinkedHashMap<>();
        items.put("-2", Lang.as("所有类别"));
        items.put("98", Lang.as("置顶"));
        items.put("1", Lang.as("新品"));
        items.put("2", Lang.as("热销"));
        items.put("3", Lang.as("特价"));
        items.put("4", Lang.as("经典"));
        items.put("99", Lang.as("促销"));
        return items;
    }

    /**
     * 获取上游帐号广告货品列表
     *
     * @param handle    帐套栈
     * @param supCode   我的上游帐套
     * @param cusType   下游帐套类型
     * @param maxRecord 每项获取的个数
     */
    public List<PartInfo> getPartInfoList(IHandle handle, String supCode, int cusType, int maxRecord) {
        String key = String.format("%s.%s", CACHE_KEY, handle.getCorpNo());
        // For example, supplier S01 and customer type 2 give the field S01:2.
        String field = supCode + ":" + cusType;
        try (Jedis redis = JedisFactory.getJedis()) {
            String result = redis.hget(key, field);
            if (!Utils.isEmpty(result))
                return JsonTool.fromJson(result, ArrayList.class, PartInfo.class);
        }

        List<PartInfo> list = new ArrayList<>();
        // Six categories are queried, since the loop skips -2, and each gets a fresh request row.
        for (String item : items().keySet()) {
            if ("-2".equals(item))
                continue;
            // 获取上游商品
            DataRow headIn = new DataRow();
            headIn.setValue("SupCode_", supCode);
            headIn.setValue("CusType_", cusType);
            headIn.setValue("Classify_", 1);
            headIn.setValue("MaxRecord_", maxRecord);
            // 99 asks for promotional items through sales_, 98 asks for pinned items through
            // PartViewTop_, and keys 1 to 4 are passed on as SalesStatus_.
            if ("99".equals(item)) {
                headIn.setValue("sales_", 1);
            } else if ("98".equals(item)) {
                headIn.setValue("PartViewTop_", true);
            } else {
                headIn.setValue("SalesStatus_", item);
            }

            ServiceSign svr = CrmServices.TAppSupPartInfo.getSupPartList.callLocal(handle, headIn);
            // Any failing category aborts the whole call with the service message and a link for
            // switching supplier, and nothing is cached.
            if (svr.isFail()) {
                String error = String.format(Lang.as("获取上游商品列表失败 原因：%s ，可点击%s切换供应商%s"),
                        svr.dataOut().message(), "<a href='TFrmProSearch'>", "</a>");
                throw new RuntimeCryptoException(error);
            }

            DataSet dataSet = svr.dataOut();
            // A category with no rows gets no PartInfo, so the list can hold fewer than six
            // entries.
            if (dataSet.eof())
                continue;

            // 促销只保留前10条
            if ("99".equals(item)) {
                // Deletes every row whose recNo is above 10 while walking the promotional set.
                while (dataSet.fetch()) {
                    if (dataSet.recNo() > 10) {
                        dataSet.delete();
                    }
                }
            }
            PartInfo partInfo = new PartInfo();
            partInfo.setItem(item);
            // The rows are stored as a JSON string so the list can be serialized to Redis and read
            // back.
            partInfo.setDataSet(dataSet.json());
            list.add(partInfo);
        }

        try (Jedis redis = JedisFactory.getJedis()) {
            redis.hset(key, field, JsonTool.toJson(list));
            // Resets the 900-second expiry of the whole hash at each write.
            redis.expire(key, 60 * 15);
        }

        return list;
    }

    /**
     * Holds one category key and its rows as JSON; getDataSet simply delegates to dataSet().
     */
    public static class PartInfo {
        private String item;
        private String dataSet;

        public String dataSet() {
            return dataSet;
        }

        public String getDataSet() {
            return dataSet();
        }

        public void setDataSet(String dataSet) {
            this.dataSet = dataSet;
        }

        public String getItem() {
            return item;
        }

        public void setItem(String item) {
            this.item = item;
        }
    }

    @Override
    public void flush(IHandle handle) {
        try (Jedis redis = JedisFactory.getJedis()) {
            // Removes every cached supplier list for the current account.
            redis.del(String.format("%s.%s", CACHE_KEY, handle.getCorpNo()));
        }
    }
}
