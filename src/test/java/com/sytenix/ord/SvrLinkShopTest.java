/*
 * Exercises the SvrLinkShop service through local calls made under corp 912032's token. call
 * builds a ServiceSign for SvrLinkShop.<method> from alternating field names and values, append
 * registers a TB shop and returns its generated code, and download reads one shop's head row back.
 * Each test makes its own shops with append, then modifies, searches, maps warehouses, images and
 * tokens onto them, and reads them back to check the stored fields. TestApp.start has to run
 * before any call, and TestApp.sql writes rows directly for cases the service alone doesn't set
 * up.
 */
package com.sytenix.ord;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sytenix.TestApp;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.client.ServiceSign;
import site.diteng.common.admin.other.RemoteToken;

/** The e-shops of corp 912032; each test registers its own shops. */
class SvrLinkShopTest {
    /**
     * Every service call in this class runs under this token, and the generated shop codes are
     * expected to start with this corp number followed by a dash.
     */
    private static final IHandle CORP = new RemoteToken(TestApp.HANDLE, "912032");

    @BeforeAll
    static void start() throws Exception {
        TestApp.start();
    }

    /**
     * head holds field names and values in turn, as every caller passes them, so call("append",
     * "shop_name_", "A") sends a head with shop_name_ set to A; the returned ServiceSign carries
     * isOk, message and dataOut.
     */
    private static ServiceSign call(String method, Object... head) {
        return new ServiceSign("SvrLinkShop." + method).callLocal(CORP, DataRow.of(head));
    }

    /**
     * Fails the test with the service's own message unless the append succeeds; ownerId goes into
     * owner_id_, which the duplicate check in the first test shows must be unique per platform.
     */
    private static String append(String name, String ownerId) {
        ServiceSign svr = call("append", "shop_name_", name, "platform_", "TB", "owner_id_", ownerId);
        assertTrue(svr.isOk(), svr.message());
        return svr.dataOut().head().getString("shop_code_");
    }

    /**
     * Doesn't check isOk, so callers assert directly on the fields of the returned head.
     */
    private static DataRow download(String shopCode) {
        return call("download", "shop_code_", shopCode).dataOut().head();
    }

    @Test
    void shopsAreRegisteredListedAndEnabledWithTheirMainWarehouse() throws Exception {
        // A missing shop_name_ and a missing owner_id_ are each refused with their own message.
        assertEquals("店铺名称不允许为空", call("append", "platform_", "TB", "owner_id_", "x").message());
        assertEquals("店铺代码不允许为空", call("append", "shop_name_", "十二店", "platform_", "TB").message());
        String first = append("十二淘宝一店", "12tb1");
        String second = append("十二淘宝二店", "12tb2");
        // Generated codes grow: the second registration must sort after the first.
        assertTrue(first.startsWith("912032-") && second.compareTo(first) > 0, second);
        // Z12JST sorts after every 912032- code, yet the next append must still return a code
        // greater than second; insert ignore lets the test rerun once the row exists.
        TestApp.sql("insert ignore into s_link_shop_info (corp_no_, shop_code_, shop_name_, platform_) values ('912032', 'Z12JST', '十二聚水潭', 'JST')");
        assertTrue(append("十二淘宝九店", "12tb9").compareTo(second) > 0);
        // Reusing owner id 12tb1 on the same platform is refused with a message that names that
        // id.
        assertEquals("当前平台已存在12tb1 店铺代码，不允许重复添加！", call("append", "shop_name_", "重复", "platform_", "TB",
                "owner_id_", "12tb1").message());
        // containsAll lets the search return other matching shops as well, as long as both new
        // codes are among them.
        List<String> found = call("search", "SearchText_", "十二淘宝").dataOut().records().stream()
                .map(row -> row.getString("shop_code_")).toList();
        assertTrue(found.containsAll(List.of(first, second)), found.toString());
        assertEquals("十二淘宝二店", download(second).getString("shop_name_"));

        // status_ 1 enables the shop; the readback below expects status_ 1 and the shop to have
        // gained a warehouse.
        assertTrue(call("modify", "shop_code_", second, "platform_", "TB", "status_", 1, "exchange_", 1.5, "remark_",
                "启用").isOk());
        assertEquals(1, download(second).getInt("status_"));
        assertEquals(1, download(second).getDouble("exchange_"), 0.001);
        // searchCWCode is read at its DataSet's current record, which must hold the warehouse code
        // 仓库 after enabling.
        DataSet warehouses = call("searchCWCode", "shop_code_", second).dataOut();
        assertEquals("仓库", warehouses.getString("cw_code_"));
    }

    @Test
    void warehousesMapOneMainWarehousePerShop() {
        // type_ 0 is the sales main warehouse: a second type-0 mapping is refused, a rename goes
        // through modifyCWCode with old_cw_code_ naming the row to change, and after the delete
        // the shop has no warehouse rows left.
        String shop = append("十二仓库店", "12tb3");
        assertTrue(call("appendCWCode", "shop_code_", shop, "type_", 0, "cw_code_", "一仓").isOk());
        assertEquals("销售主仓只能有一个", call("appendCWCode", "shop_code_", shop, "type_", 0, "cw_code_", "二仓").message());
        assertTrue(call("modifyCWCode", "shop_code_", shop, "type_", 0, "cw_code_", "新一仓", "old_cw_code_", "一仓").isOk());
        // The search text 一仓 must still find the renamed 新一仓.
        assertEquals("新一仓", call("searchCWCode", "shop_code_", shop, "search_text_", "一仓").dataOut().getString("cw_code_"));
        assertTrue(call("deleteCWCode", "shop_code_", shop, "type_", 0, "cw_code_", "新一仓").isOk());
        assertEquals(0, call("searchCWCode", "shop_code_", shop).dataOut().size());
    }

    @Test
    void adminOrderImagesAndAccessToken() throws Exception {
        String shop = append("十二图片店", "12tb4");
        // sort_ is sent as text: 0 is refused as not a positive integer, an empty string is
        // accepted, and 3 is stored and read back as the integer 3.
        assertEquals("显示次序只能输入大于0的整数", call("adminModify", "shop_code_", shop, "sort_", "0").message());
        assertTrue(call("adminModify", "shop_code_", shop, "sort_", "", "margin_", 100).isOk());
        assertTrue(call("adminModify", "shop_code_", shop, "sort_", "3", "margin_", 50).isOk());
        assertEquals(3, download(shop).getInt("sort_"));

        // The file row is keyed to the shop by code_ and to the logo by key2_ LinkShopLogo;
        // saveImage must then set logo_ to that row's url_, and deleteImage by fileId and field
        // must clear it to an empty string.
        TestApp.sql("insert into oss_link (corp_no_, file_id_, code_, key2_, url_) values ('912032', 'f12logo', '" + shop
                + "', 'LinkShopLogo', 'logo12.png')");
        assertTrue(call("saveImage", "shop_code_", shop, "logo_", "LinkShopLogo").isOk());
        assertEquals("logo12.png", download(shop).getString("logo_"));
        assertTrue(call("deleteImage", "shop_code_", shop, "fileId", "f12logo", "field", "LinkShopLogo").isOk());
        assertEquals("", download(shop).getString("logo_"));

        // Without expires_time_ the same call is refused with the message that the expiry time may
        // not be empty.
        assertTrue(call("modifyAccessToken", "shop_code_", shop, "access_token_", "at12", "refresh_token_", "rt12",
                "expires_time_", 3600).isOk());
        assertEquals("at12", download(shop).getString("access_token_"));
        assertEquals("过期时间 不允许为空", call("modifyAccessToken", "shop_code_", shop, "access_token_", "a",
                "refresh_token_", "r").message());
    }
}
