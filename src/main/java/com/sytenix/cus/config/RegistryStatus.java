/*
 * Stored by ordinal: 待审核 0, 已通过 1, 未通过 2; reordering changes stored meaning.
 */
package com.sytenix.cus.config;

/**
 * 活动报名审核状态，按序号存于 t_vip_activity_registry.status_。
 */
public enum RegistryStatus {
    待审核, 已通过, 未通过
}
