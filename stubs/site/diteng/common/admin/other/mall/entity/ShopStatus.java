// Stand-in for the platform's shop status: stored as its ordinal in s_link_shop_info.status_ (1 = in effect).
package site.diteng.common.admin.other.mall.entity;

public enum ShopStatus {
    待启用, 已启用
}
