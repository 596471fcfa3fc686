/*
 * Loads, once per instance, the current corp's member cards that have a non-blank address, both
 * coordinates and a status below 2. It keeps them as a set of map points with a count. getList and
 * getTotal each trigger the load when their own cached value is still empty or zero. The first
 * successful load fills both values.
 */
package com.sytenix.retail.forms;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.local.cn.amap.AMapInfo;

import java.util.HashSet;
import java.util.Set;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class VipCardPosition {

    private final Set<AMapInfo> set = new HashSet<>();
    /**
     * Zero means not loaded yet, because a successful load always finds at least one row.
     */
    private int total = 0;

    public Set<AMapInfo> getList(IHandle handle) {
        if (set.size() > 0) {
            return set;
        } else {
            this.init(handle);
            return set;
        }
    }

    public int getTotal(IHandle handle) {
        if (total > 0) {
            return total;
        } else {
            this.init(handle);
            return total;
        }
    }

    // 加载有地址和经纬度的有效会员
    private synchronized void init(IHandle handle) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select Code_,Longitude_,Latitude_,Address_,Name_,Phone_ from %s", "vipcard");
        query.add("where CorpNo_='%s'", handle.getCorpNo());
        query.add("and (Address_ is not null and Address_<>'')");
        query.add("and Status_<2", false);
        query.add("and Longitude_ is not null");
        query.add("and Latitude_ is not null");
        query.open();
        if (query.eof()) {
            // No matching card throws instead of leaving an empty set, so callers get an exception
            // rather than an empty map.
            throw new RuntimeException(Lang.as("没有找到可用的会员数据"));
        }
        // total is the row count from the query. The set is filled next from the same rows.
        total = query.size();
        while (query.fetch()) {
            AMapInfo item = new AMapInfo();
            item.setCode(query.getString("Code_"));
            item.setLongitude(query.getString("Longitude_"));
            item.setLatitude(query.getString("Latitude_"));
            item.setAddress(query.getString("Address_"));
            // The card's Name_ fills both the contact and the name of each map point.
            item.setContact(query.getString("Name_"));
            item.setMobile(query.getString("Phone_"));
            item.setName(query.getString("Name_"));
            set.add(item);
        }
    }
}
