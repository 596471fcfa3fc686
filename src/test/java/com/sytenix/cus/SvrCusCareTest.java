/*
 * Checks that the call-record services append and modify of SvrCusCare refuse bad input:
 * assertRefused calls the service with the given row and expects a refusal carrying the given
 * message. Each row breaks one rule, so a message tells which check fired; for append an empty
 * customer or phone, or a zero talk length, and for modify an empty or unknown code or a talk
 * length that is not a positive number.
 */
package com.sytenix.cus;

import static com.sytenix.TestApp.assertRefused;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sytenix.TestApp;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.client.ServiceSign;
import site.diteng.common.sign.CrmServices;

class SvrCusCareTest {

    @BeforeAll
    static void start() throws Exception {
        TestApp.start();
    }

    @Test
    void appendChecksCustomerMobileAndTalkLength() {
        ServiceSign append = CrmServices.SvrCusCare.append;
        assertRefused("客户代码不能为空！", append, DataRow.of("CusCode_", "", "Mobile_", "1", "TalkLength_", 59));
        assertRefused("客户电话不能为空！", append, DataRow.of("CusCode_", "C1", "Mobile_", "", "TalkLength_", 59));
        assertRefused("通话时长不允许为零", append, DataRow.of("CusCode_", "C1", "Mobile_", "1", "TalkLength_", 0));
    }

    @Test
    void modifyChecksCodeAndTalkLength() {
        ServiceSign modify = CrmServices.SvrCusCare.modify;
        assertRefused("通话记录代码不能为空！", modify, DataRow.of("Code_", "", "TalkLength_", 10));
        // A non-numeric talk length gets the same message as zero.
        assertRefused("通话时长不允许为零", modify, DataRow.of("Code_", "X", "TalkLength_", "abc"));
        // A well-formed code that has no record passes the checks and is then refused as not
        // found.
        assertRefused("记录不存在，无法修改！", modify, DataRow.of("Code_", "NOSUCH00", "TalkLength_", 10));
    }
}
