// Stand-in for the platform's own mall: the corps of setting diaoyou.corpList and those with an enabled shop on it (cached until clear()).
package site.diteng.common.admin.other.mall.bo;

import java.util.Set;
import java.util.TreeSet;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.Lang;
import cn.cerc.db.core.ServerConfig;
import cn.cerc.db.mysql.MysqlQuery;
import site.diteng.common.admin.other.OrderChannel;
import site.diteng.common.admin.other.mall.entity.PlatformType;
import site.diteng.common.admin.other.mall.entity.ShopStatus;
import site.diteng.common.admin.task.ProducerHandle;

@Component
public class ShopPlatformDiaoyou implements IShopPlatformSytenix {
    private static volatile Set<String> corpList;

    public static Set<String> getCorpList() {
        Set<String> result = corpList;
        if (result == null) {
            result = new TreeSet<>();
            for (String corp : ServerConfig.getProperty("diaoyou.corpList", "").split(","))
                if (!corp.isBlank())
                    result.add(corp.trim());
            MysqlQuery query = new MysqlQuery(new ProducerHandle());
            query.add("select distinct corp_no_ from %s", "s_link_shop_info");
            query.addWhere().eq("platform_", OrderChannel.DIAOYOU.name()).eq("status_", ShopStatus.已启用).build();
            query.open();
            while (query.fetch())
                result.add(query.getString("corp_no_"));
            corpList = result;
        }
        return result;
    }

    @Override
    public void clear() {
        corpList = null;
    }

    @Override
    public PlatformType getPlatformType() {
        return PlatformType.自营平台;
    }

    @Override
    public String getName() {
        return Lang.as("碟优商城");
    }
}
