// Stand-in for the platform's document status: stored as its ordinal in Status_ (0 未生效, 1 已生效).
package site.diteng.common.admin.entity;

public enum TBStatusEnum {
    未生效, 已生效
}
