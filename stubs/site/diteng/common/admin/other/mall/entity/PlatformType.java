// Stand-in for the platform's shop platform kinds: own mall or third-party platform.
package site.diteng.common.admin.other.mall.entity;

public enum PlatformType {
    自营平台, 第三方平台
}
