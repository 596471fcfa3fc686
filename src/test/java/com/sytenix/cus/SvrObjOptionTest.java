/*
 * Tests the object option service for customers and suppliers, and its queue consumer. options
 * lists a customer's options, all of them when code is empty, and call runs any SvrObjOption
 * method by name and returns "ok" or the refusal message. Customer options get default rows on
 * first search, supplier options are saved with saveOption, and the queue message writes an option
 * value whether or not the option exists yet.
 */
package com.sytenix.cus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sytenix.TestApp;
import com.sytenix.cus.queue.QueueObjOptionOwnerModify;
import com.sytenix.cus.queue.data.QueueObjOptionOwnerModifyData;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import site.diteng.common.sign.FinanceServices;

class SvrObjOptionTest {

    @BeforeAll
    static void start() throws Exception {
        TestApp.start();
    }

    private static DataSet options(String objCode, String code) {
        return FinanceServices.SvrObjOption.searchCusOption.callLocal(TestApp.HANDLE,
                DataRow.of("obj_code_", objCode, "code_", code)).dataOut();
    }

    private static String call(String method, Object... headIn) {
        ServiceSign svr = new ServiceSign("SvrObjOption." + method).callLocal(TestApp.HANDLE, DataRow.of(headIn));
        return svr.isOk() ? "ok" : svr.message();
    }

    @Test
    void customerOptionsGetTheirDefaultsOnceAndChange() {
        // An empty object code is refused before any default row is added.
        assertEquals("客户代码不允许为空！", call("searchCusOption", "obj_code_", ""));
        // one option asked for first: the others are still added once, when all are listed
        assertEquals(1, options("6O01", "CusPrintPrice").size());
        assertEquals(2, options("6O01", "").size());
        assertEquals(2, options("6O01", "").size());
        // An unknown option code gives an empty result rather than a refusal.
        assertEquals(0, options("6O01", "x").size());

        // ownerModify refuses a code that is not a known option and names it in the message.
        assertEquals("参数x不存在", call("ownerModify", "obj_code_", "6O01", "code_", "x", "value_", "1"));
        assertEquals("ok", call("ownerModify", "obj_code_", "6O01", "code_", "CusAllowOverCredit", "value_", "1"));
        // The new value is read back as the string "1".
        assertEquals("1", options("6O01", "CusAllowOverCredit").getString("value_"));
    }

    @Test
    void supplierOptionsAreSavedOnceAndListed() {
        // A supplier option needs a name; the check runs before the duplicate check below.
        assertEquals("参数名称 不能为空", call("saveOption", "obj_code_", "6O02", "code_", "SupNote", "name_", ""));
        assertEquals("ok", call("saveOption", "obj_code_", "6O02", "code_", "SupNote", "name_", "供应商备注", "value_", "x"));
        // A code already saved for the object is refused even with the same name.
        assertEquals("已经存在该参数", call("saveOption", "obj_code_", "6O02", "code_", "SupNote", "name_", "供应商备注"));
        DataSet rows = new ServiceSign("SvrObjOption.searchSupOption").callLocal(TestApp.HANDLE, DataRow.of("obj_code_", "6O02")).dataOut();
        assertEquals(1, rows.size());
        assertEquals("x", rows.getString("value_"));
    }

    @Test
    void queueMessageUpsertsTheOption() {
        QueueObjOptionOwnerModify queue = Application.getBean(QueueObjOptionOwnerModify.class);
        // appendToLocal processes the message in this call and answers true once the option is
        // written.
        assertTrue(queue.appendToLocal(TestApp.HANDLE, message("6O03", "CusPrintPrice", "0")));
        assertEquals("0", options("6O03", "CusPrintPrice").getString("value_"));
        // The code with a lower-case first letter still reaches the CusPrintPrice option, so the
        // value is updated, not added as a second row.
        assertTrue(queue.appendToLocal(TestApp.HANDLE, message("6O03", "cusPrintPrice", "1")));
        assertEquals("1", options("6O03", "CusPrintPrice").getString("value_"));
        // A message without an option code is rejected with false.
        assertFalse(queue.appendToLocal(TestApp.HANDLE, message("6O03", "", "1")));
    }

    private static QueueObjOptionOwnerModifyData message(String objCode, String code, String value) {
        QueueObjOptionOwnerModifyData data = new QueueObjOptionOwnerModifyData();
        data.setObj_code_(objCode);
        data.setCode_(code);
        data.setValue_(value);
        return data;
    }
}
