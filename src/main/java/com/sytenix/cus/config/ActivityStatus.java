/*
 * Stored by ordinal: 待发布 0, 已发布 1, 已取消 2; reordering changes stored meaning.
 */
package com.sytenix.cus.config;

/**
 * 会员活动状态，按序号存于 t_vip_activity_info.status_。
 */
public enum ActivityStatus {
    待发布, 已发布, 已取消
}
