// Stand-in for the platform's shop platform: what kind of platform a shop is on, and its name.
package site.diteng.common.admin.other.mall.bo;

import site.diteng.common.admin.other.mall.entity.PlatformType;

public interface IShopPlatform {
    PlatformType getPlatformType();

    String getName();
}
