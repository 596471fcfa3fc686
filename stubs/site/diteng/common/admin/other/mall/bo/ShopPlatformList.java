// Stand-in for the platform's list of shop platforms: the platform behind an order-channel code.
package site.diteng.common.admin.other.mall.bo;

import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import site.diteng.common.admin.other.OrderChannel;
import site.diteng.common.admin.other.mall.entity.PlatformType;

public class ShopPlatformList {

    public static IShopPlatform getShopPlatform(String platform) {
        if (OrderChannel.DIAOYOU.name().equals(platform))
            return SpringBean.get(ShopPlatformDiaoyou.class);
        String name = switch (platform) {
            case "TB" -> Lang.as("淘宝");
            case "TM" -> Lang.as("天猫");
            case "JD" -> Lang.as("京东");
            case "PIN_DUO_DUO" -> Lang.as("拼多多");
            case "JST_OPEN" -> Lang.as("聚水潭");
            default -> platform;
        };
        return new IShopPlatform() {
            @Override
            public PlatformType getPlatformType() {
                return PlatformType.第三方平台;
            }

            @Override
            public String getName() {
                return name;
            }
        };
    }
}
