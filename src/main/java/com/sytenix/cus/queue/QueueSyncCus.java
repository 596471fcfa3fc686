/*
 * Passes the dataset carried by a queued sync message to the local customer-sync service. The
 * service result becomes execute's return value. An error from the service or the call is logged
 * with the topic and the message data, and execute returns false.
 */
package com.sytenix.cus.queue;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.queue.MessageProps;
import cn.cerc.mis.client.ServiceSign;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import site.diteng.common.pur.queue.AbstractObjectSyncQueue;
import site.diteng.common.pur.queue.RemoteSyncQueueData;
import site.diteng.common.sign.CsmServices;

/**
 * 同步客户信息。
 */
@LastModified(name = "孙七", date = "2023-12-31")
@Component
public class QueueSyncCus extends AbstractObjectSyncQueue<RemoteSyncQueueData> {
    private static final Logger log = LoggerFactory.getLogger(QueueSyncCus.class);

    @Override
    public Class<RemoteSyncQueueData> getClazz() {
        return RemoteSyncQueueData.class;
    }

    @Override
    public boolean execute(IHandle handle, RemoteSyncQueueData entity, MessageProps props) {
        try {
            DataSet dataSet = entity.getData();
            ServiceSign svr = CsmServices.SvrCsmCusInfo.syncCustomer.callLocal(handle, dataSet);
            // isOkElseThrow returns true on success and throws on failure, so a failed sync
            // reaches the catch below and gives false.
            return svr.isOkElseThrow();
        } catch (Exception e) {
            log.error("队列 {}，参数：{}， 业务执行报错: {}", getTopic(), entity, e.getMessage());
            return false;
        }
    }
}
