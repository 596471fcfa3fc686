/*
 * Queue message payload that carries one customer complaint header entity to a timeout-handling
 * task; the entity is given in the constructor or set later through the setter.
 */
package com.sytenix.cus.queue.data;

import cn.cerc.mis.queue.CustomMessageData;

import site.diteng.common.crm.entity.CustomerComplaintHEntity;

/**
 * 处理超时定时任务数据
 */
public class HandleTimeoutData extends CustomMessageData {

    private CustomerComplaintHEntity entity;

    public HandleTimeoutData() {

    }

    public HandleTimeoutData(CustomerComplaintHEntity entity) {
        setEntity(entity);
    }

    public CustomerComplaintHEntity getEntity() {
        return entity;
    }

    public void setEntity(CustomerComplaintHEntity entity) {
        this.entity = entity;
    }
}
