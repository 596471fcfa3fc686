/*
 * Once a day, finds customer complaint header rows whose expire_time_ has already passed while
 * status_ is 0 or 2, and appends one HandleTimeoutData per row to the QueueHandleTimeout local
 * queue. The scheduled execute passes 86400 to the inherited CustomSingleTask.execute. run does
 * the query and enqueueing while holding a Redis lock, and it skips the work when that lock cannot
 * be obtained.
 */
package com.sytenix.cus.task;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.ServerConfig;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.SqlText;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.queue.CustomSingleTask;
import cn.cerc.db.redis.Locker;
import cn.cerc.mis.ado.EntityQuery;

import com.sytenix.cus.queue.QueueHandleTimeout;
import com.sytenix.cus.queue.data.HandleTimeoutData;

import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.task.ProducerHandle;
import site.diteng.common.crm.entity.CustomerComplaintHEntity;

@Component
@LastModified(name = "王明", date = "2023-11-21")
public class AutoCheckHandleTimeout extends CustomSingleTask {

    @Autowired
    private ServerConfig serverConfig;
    
    /**
     * Spring cron fields are second, minute, hour, day of month, month and weekday, so this fires
     * at 09:00:00 every day.
     */
    @Scheduled(cron = "0 0 9 * * *")
    public void execute() {
        super.execute(86400);
    }

    @Override
    public void run() {
        // When the server is configured as the original CSP instance, the whole check is skipped.
        if (serverConfig.isCspOriginal()) {
            return;
        }
        // The lock name combines this class's simple name with the configured industry.
        // try-with-resources releases the lock after the scan.
        try (Locker locker = new Locker(AutoCheckHandleTimeout.class.getSimpleName(), serverConfig.getIndustry())) {
            // If the lock is not granted, the run returns without querying or enqueuing anything.
            if (!locker.requestLock("execute", 1000)) {
                return;
            }

            try (ProducerHandle handle = new ProducerHandle()) {
                SqlWhere where = SqlWhere.create(CustomerComplaintHEntity.class);
                where.lt("expire_time_", new Datetime()).in("status_", List.of(0, 2));
                SqlText sqlText = where.build();
                Set<CustomerComplaintHEntity> set = EntityQuery.findMany(handle, CustomerComplaintHEntity.class,
                        sqlText);
                // Each matching row becomes one queue message, appended through the same handle.
                // An empty result enqueues nothing.
                for (CustomerComplaintHEntity entity : set) {
                    QueueHandleTimeout queue = SpringBean.get(QueueHandleTimeout.class);
                    queue.appendToLocal(handle, new HandleTimeoutData(entity));
                }
            }
        }
    }

}
