/*
 * Loads the current corporation's enabled customers that have an address and both coordinates as
 * AMapInfo map points, and counts them. getList and getTotal share one lazily filled cache, and
 * whichever runs first calls init, which fills both the set and total from one query. Unless
 * ShowAllCus is on, only customers the user is salesperson for are included.
 */
package com.sytenix.cus.forms;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.local.cn.amap.AMapInfo;

import java.util.HashSet;
import java.util.Set;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.services.options.user.ShowAllCus;
import site.diteng.common.pdm.utils.PdmTools;

@Component
@Scope("prototype")
public class CusInfoPosition {
    private final Set<AMapInfo> set = new HashSet<>();
    private int total = 0;

    public Set<AMapInfo> getList(IHandle handle) {
        // An empty set counts as not yet loaded, so when no customer matches, every call runs the
        // query again; total behaves the same way at zero.
        if (set.size() > 0) {
            return set;
        }
        init(handle);
        return set;
    }

    public int getTotal(IHandle handle) {
        if (total > 0) {
            return total;
        }
        init(handle);
        return total;
    }

    /**
     * Synchronized so concurrent callers on this instance do not fill the set at the same time.
     */
    private synchronized void init(IHandle handle) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select c.Code_,c.Longitude_,c.Latitude_,c.Address_,c.Contact_,c.Name_,c.Mobile_,c.Tel1_");
        query.add("from %s c", "cusinfo");
        query.add("where c.CorpNo_='%s'", handle.getCorpNo());
        if (!ShowAllCus.isOn(handle)) {
            query.add("and exists(select CusCode_ from %s where CorpNo_='%s' and CusCode_=c.Code_ and SalesCode_='%s')",
                    "CusSales", handle.getCorpNo(), handle.getUserCode());
        }
        if (PdmTools.enableUserAccredit(handle)) {
            // The left() comparison treats each accredited ObjCode_ as a prefix of the customer's
            // ObjType_, so an ObjCode_ of 12 covers type 1203.
            query.add("and exists(select * from %s where CorpNo_='%s' and UserCode_='%s' and left(c.ObjType_,length(ObjCode_))=ObjCode_)",
                    "UserAccredit", handle.getCorpNo(), handle.getUserCode());
        }
        query.add("and (c.Address_ is not null and c.Address_<>'')");
        query.add("and c.Disable_=%s", false);
        query.add("and c.Longitude_ is not null");
        query.add("and c.Latitude_ is not null");
        query.openReadonly();
        if (query.eof()) {
            return;
        }
        // 总计数量
        total = query.size();

        // 添加监控地址集合
        while (query.fetch()) {
            var item = new AMapInfo();
            item.setLongitude(query.getString("Longitude_"));
            item.setLatitude(query.getString("Latitude_"));
            item.setCode(query.getString("Code_"));
            item.setAddress(query.getString("Address_"));
            item.setContact(query.getString("Contact_"));
            // Mobile and telephone are joined with one space into a single field.
            item.setMobile(query.getString("Mobile_") + " " + query.getString("Tel1_"));
            item.setName(query.getString("Name_"));
            set.add(item);
        }
    }
}
