// Stand-in for the platform's own-mall platform: keeps cached shop data that clear() drops.
package site.diteng.common.admin.other.mall.bo;

public interface IShopPlatformSytenix extends IShopPlatform {
    void clear();
}
