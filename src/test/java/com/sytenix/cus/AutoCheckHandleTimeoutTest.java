/*
 * Runs the daily task that handles overdue customer complaints, then reads which users got a
 * message for each complaint number. Complaints are seeded with different statuses and expiry
 * times, and the KS workflow is switched on with its signers. The task runs once while another
 * holder keeps its Redis lock, and once normally.
 */
package com.sytenix.cus;

import static com.sytenix.TestApp.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sytenix.TestApp;
import com.sytenix.cus.task.AutoCheckHandleTimeout;

import cn.cerc.db.core.ServerConfig;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.redis.Locker;

class AutoCheckHandleTimeoutTest {

    @BeforeAll
    static void start() throws Exception {
        TestApp.start();
    }

    /** As the scheduler does at 09:00 (its once-a-day mark dropped first). */
    private static void schedule() {
        TestApp.dropKeys("task:" + AutoCheckHandleTimeout.class.getName());
        // execute is called directly on the Spring bean, so the scheduled hour plays no part.
        SpringBean.get(AutoCheckHandleTimeout.class).execute();
    }

    private static String notified(String tbNo) throws Exception {
        // group_concat sorted by user code gives a comma list, or null when no message names the
        // complaint; the doubled quote is a literal quote after the number, so KS1600 could not
        // match KS16001 as a prefix.
        return value("select group_concat(user_code_ order by user_code_) from user_message"
                + " where corp_no_='911001' and content_ like '%tbNo=" + tbNo + "''%'");
    }

    @Test
    void overdueComplaintsNotifyTheirCreatorAndSigners() throws Exception {
        TestApp.sql("insert into t_customer_complaint_h (corp_no_, tb_no_, status_, expire_time_, create_user_) values"
                + " ('911001', 'KS16001', 0, now() - interval 1 day, '16000001'),"
                + " ('911001', 'KS16002', 2, now() - interval 1 hour, '16000002'),"
                + " ('911001', 'KS16003', 1, now() - interval 1 day, '16000001'),"
                + " ('911001', 'KS16004', 0, now() + interval 1 day, '16000001')");
        TestApp.sql("insert into TBOptions (CorpNo_, TB_, WorkFlowEnabled_) values ('911001', 'KS', 1)"
                + " on duplicate key update WorkFlowEnabled_=1");
        // Signer 16000003 is inserted twice, yet the result below names it once.
        TestApp.sql("insert into wf_flowusers (CorpNo_, TB_, Code_) values ('911001', 'KS', '16000003'),"
                + " ('911001', 'KS', '16000004'), ('911001', 'KS', '16000003')");
        // while another server holds the lock, nothing is sent
        try (Locker other = new Locker(AutoCheckHandleTimeout.class.getSimpleName(),
                SpringBean.get(ServerConfig.class).getIndustry())) {
            // With wait time 0 the lock is taken at once or not at all; the assert shows it was
            // taken.
            assertTrue(other.requestLock("execute", 0));
            schedule();
        }
        // Nothing was sent while the lock was held elsewhere.
        assertEquals(null, notified("KS16001"));
        schedule();
        // An overdue status 0 complaint notifies only its creator.
        assertEquals("16000001", notified("KS16001"));
        // An overdue status 2 complaint notifies its creator and each workflow signer once; status
        // 1 and unexpired complaints get nothing.
        assertEquals("16000002,16000003,16000004", notified("KS16002"));
        assertEquals(null, notified("KS16003"));
        assertEquals(null, notified("KS16004"));
    }
}
