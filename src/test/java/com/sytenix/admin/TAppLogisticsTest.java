/*
 * Calls TAppLogistics methods in process through ServiceSign.callLocal, under a session made for a
 * given corp number, so each test's rows stay apart. The first test checks that appendDefault
 * refuses an empty corp and seeds the system carriers for another, then checks the searches over
 * those carriers. The second adds, reorders and deletes a corp's own carriers, including the
 * refusals for an unknown code, an unknown carrier and an empty code.
 */
package com.sytenix.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sytenix.TestApp;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.AppSession;

/** The carrier services no page of the project calls, each run for a corp of its own. */
class TAppLogisticsTest {

    @BeforeAll
    static void start() throws Exception {
        TestApp.start();
    }

    private static DataSet call(String corpNo, String method, DataSet dataIn) {
        // The user code is the corp number followed by 01, so corp 915154 runs as user 91515401.
        IHandle handle = () -> new AppSession(corpNo, corpNo + "01", "i15");
        return new ServiceSign("TAppLogistics." + method).callLocal(handle, dataIn).dataOut();
    }

    /**
     * The arguments are name and value pairs copied into the head of dataIn.
     */
    private static DataSet call(String corpNo, String method, Object... head) {
        DataSet dataIn = new DataSet();
        dataIn.head().copyValues(DataRow.of(head));
        return call(corpNo, method, dataIn);
    }

    @Test
    void appendDefaultAndSearchMyLogisticsSeedTheSystemCarriers() {
        // Corp 915151 asks to seed corp 915152, whose carrier list then holds at least six rows;
        // YTO is among them, and the YTO row has Level_ 1.
        assertTrue(call("915151", "appendDefault", "CorpNo_", "").isFail());
        assertTrue(call("915151", "appendDefault", "CorpNo_", "915152").isOk());
        DataSet used = call("915152", "Search_Logistics");
        assertTrue(used.size() >= 6 && used.locate("FastCode_", "YTO"), used.json());
        assertEquals(1, used.getInt("Level_"));

        // Corp 915153's own list holds SF, and the search text 圆通 narrows that list to exactly one
        // row.
        DataSet mine = call("915153", "Search_MyLogistics");
        assertTrue(mine.size() >= 6 && mine.locate("Code_", "SF"), mine.json());
        mine = call("915153", "Search_MyLogistics", "SearchText_", "圆通");
        assertEquals("圆通速递", mine.size() == 1 ? mine.getString("Name_") : mine.json());
        assertEquals("圆通速递", call("915153", "searchLogisticsForCheck", "Name_", "圆通速递").getString("Name_"));
        assertEquals("暂无相关物流公司", call("915153", "searchLogisticsForCheck", "Name_", "i15无此").message());
        // The dialog search reports Default_ 0 for the row it finds.
        assertEquals(0, call("915153", "SearchDialogLogistics", "SearchText_", "圆通").getInt("Default_"));
    }

    @Test
    void myLogisticsAreAddedReorderedAndDeleted() {
        DataSet codes = new DataSet();
        codes.append().setValue("Code_", "ZTO");
        codes.append().setValue("Code_", "EMS");
        assertTrue(call("915154", "Add_MyLogistics", codes).isOk());
        DataSet used = call("915154", "Search_Logistics", "FastCode_", "ZTO");
        // The added ZTO row reads back with Level_ 1 and It_ 1.
        assertEquals("中通快递|1|1", used.getString("Name_") + "|" + used.getInt("Level_") + "|" + used.getInt("It_"));
        codes.append().setValue("Code_", "I15NONE");
        assertEquals("很遗憾，物流公司总表不存在该记录，请确认！", call("915154", "Add_MyLogistics", codes).message());
        assertTrue(call("915154", "Search_Logistics1").locate("Code_", "YTO"));

        // It_ is the sort value; setting it to 9 is read back, while YTO, which is not in this
        // corp's list, is refused.
        assertTrue(call("915154", "Modify_MyLogistics_It", "Code_", "ZTO", "It_", 9).isOk());
        assertEquals(9, call("915154", "Search_MyLogistics", "Code_", "ZTO").getInt("It_"));
        assertEquals("传入的物流公司不存在，请确认！", call("915154", "Modify_MyLogistics_It", "Code_", "YTO", "It_", 1).message());

        assertEquals("错误的调用方式，物流公司不允许为空！", call("915154", "Delete_MyLogistics", "FastCode_", "").message());
        assertTrue(call("915154", "Delete_MyLogistics", "FastCode_", "ZTO").isOk());
        // A second delete of ZTO finds nothing and fails.
        assertTrue(call("915154", "Delete_MyLogistics", "FastCode_", "ZTO").isFail());
    }
}
