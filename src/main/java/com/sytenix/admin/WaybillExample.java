/*
 * Starts the program and drives each carrier path end to end. It stores a LINK token row and a
 * shop session row, showing the LINK template check before and after, and checks that an unknown
 * shop is refused. Then, for SF, YTO and ZTO in turn, it gets a request from LogisticsFactory,
 * sends an order built by order(), prints the waybill and cancels it twice. save only inserts when
 * its key is absent, so a rerun leaves the rows as first written. System.exit ends the run, since
 * start leaves the web server running.
 */
package com.sytenix.admin;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.tool.JsonTool;
import cn.cerc.mis.core.AppSession;

import com.sytenix.StartApp;
import com.sytenix.api.cainiao.link.print.CainiaoLogisticsPrint;
import com.sytenix.api.cainiao.link.print.custom.CloudCustomData;
import com.sytenix.api.cainiao.link.print.custom.CloudPrintContent;
import com.sytenix.api.shunfeng.config.SFLaaSConfig;
import com.sytenix.api.shunfeng.order.create.SFLaaSSubOrderCreate;
import com.sytenix.api.shunfeng.order.create.SFLaaSSubOrderCreateRequest;

import site.diteng.common.admin.other.exception.WorkingException;

/**
 * Example caller of the carrier clients, which nothing in the project calls: starts the program, then gets, prints
 * and cancels one waybill each through SF, Cainiao LINK (the corp's token) and Cainiao TOP (a shop's session).
 */
public class WaybillExample {

    public static void main(String[] args) throws Exception {
        StartApp.start();
        // The lambda signs in through AppSession each time a session is needed; its corp number
        // keys every row saved below.
        IHandle handle = AppSession::signIn;
        System.out.println("LINK token before: " + LogisticsTools.isPrintLogisticsTemplate(handle));
        // what the LINK authorisation and the e-shop pages would have stored
        save(handle, "s_cainiao_token", "CorpNo_", DataRow.of("CorpNo_", handle.getCorpNo(), "Token_", "LINK-EXAMPLE-TOKEN"));
        // EXTB01 is the shop code the ZTO route names below, so that request finds this row's TOP
        // session.
        save(handle, "s_link_shop_info", "shop_code_", DataRow.of("corp_no_", handle.getCorpNo(), "shop_code_", "EXTB01", "shop_name_",
                "示例淘宝店", "owner_id_", "ex-owner", "access_token_", "TOP-EXAMPLE-SESSION", "taobao_user_id_", "2200012345"));
        System.out.println("LINK token after: " + LogisticsTools.isPrintLogisticsTemplate(handle));

        LogisticsFactory factory = SpringBean.get(LogisticsFactory.class);
        // No s_link_shop_info row has shop NOSHOP, and the catch prints the WorkingException that
        // get raises for it.
        try {
            factory.get(handle, "ZTO", "NOSHOP");
        } catch (WorkingException e) {
            System.out.println("unknown shop: " + e.getMessage());
        }
        // Each route is a carrier code and a shop code; SF and YTO go without a shop, and ZTO goes
        // through the shop saved above.
        for (String[] route : new String[][] {{"SF", ""}, {"YTO", ""}, {"ZTO", "EXTB01"}}) {
            ILogisticsRequest request = factory.get(handle, route[0], route[1]);
            // The order number is EX plus the clock in milliseconds mod 100000000, the last eight
            // digits, so a clock ending in 12345678 gives EX12345678.
            DataSet order = order(route[0], "EX" + System.currentTimeMillis() % 100000000);
            boolean sent = request.send(order);
            System.out.printf("%n%s by %s: sent %s, waybill %s, message %s%n  print data %s%n", route[0],
                    request.getClass().getSimpleName(), sent, request.getFastMail(), request.getMessage(), request.getTemplate());
            // A failed send has no waybill, so nothing is printed or cancelled for that route.
            if (!sent)
                continue;
            // The waybill number goes into the head because both printing and cancel read
            // FastMail_ from it.
            DataRow head = order.head().setValue("FastMail_", request.getFastMail());
            // SF renders through its cloud print. The other carriers get a Cainiao print command
            // built from the template data send returned, plus a custom area holding the order
            // remark.
            if ("SF".equals(route[0]))
                cloudPrint(handle, head);
            else {
                CloudCustomData<String> custom = new CloudCustomData<>();
                custom.setRemark(head.getString("Remark_"));
                System.out.println("  print command " + CainiaoLogisticsPrint.buildText("T1", "默认打印机", request.getFastMail(),
                        request.getTemplate(), CloudPrintContent.buildData("http://127.0.0.1/template/custom/1", custom)));
            }
            // Cancelling the same waybill a second time shows how the carrier answers a repeat,
            // and its message is printed.
            boolean cancelled = request.cancel(head);
            System.out.printf("  cancelled %s; cancelled again %s: %s%n", cancelled, request.cancel(head), request.getMessage());
        }
        try {
            // An empty custom template URL makes buildData throw WorkingException, which the catch
            // prints.
            CloudPrintContent.buildData("", new CloudCustomData<>());
        } catch (WorkingException e) {
            System.out.println("\nempty custom template: " + e.getMessage());
        }
        System.exit(0);
    }

    private static DataSet order(String logisticsCode, String tbNo) {
        DataSet order = new DataSet();
        // The head holds two full addresses, the monthly account code, the SF client code and
        // check word, and a remark; send reads the order from these fields.
        order.head().copyValues(DataRow.of("LogisticsCode_", logisticsCode, "TBNo_", tbNo, "TemplateUrl_",
                "http://127.0.0.1/template/standard/" + logisticsCode, "Company_", "演示公司", "UserName_", "张三", "Mobile_",
                "13900000015", "ProvinceName", "广东省", "CityName", "深圳市", "ExpAreaName", "南山区", "Address", "科技园1号",
                "Contact_", "李四", "Tel_", "13800000016", "Area1_", "浙江省", "Area2_", "杭州市", "Area3_", "西湖区", "Area4_",
                "文新街道", "Area5_", "文三路2号", "MonthCode_", "7550000001", "CustomerName_", SFLaaSConfig.CLIENT_CODE,
                "CustomerPwd_", SFLaaSConfig.CHECK_WORD, "Remark_", "轻拿轻放"));
        // The two body rows are the goods lines: 2 rolls at 30 and 1 box at 12.
        order.append().setValue("Desc_", "渔线").setValue("Unit_", "卷").setValue("Num_", 2).setValue("OriAmount_", 30);
        order.append().setValue("Desc_", "鱼钩").setValue("Unit_", "盒").setValue("Num_", 1).setValue("OriAmount_", 12);
        return order;
    }

    /** Keeps the SF waybill as a caller does, asks for two sub waybills, and waits for the cloud print's PDF. */
    private static void cloudPrint(IHandle handle, DataRow head) throws InterruptedException {
        // The waybill row is stored first, keyed on FastMail_, because the loop below waits for
        // OssUrl_ to appear on it.
        save(handle, "t_o2o_electronictemplage", "FastMail_", DataRow.of("CorpNo_", handle.getCorpNo(), "TBNo_",
                head.getString("TBNo_"), "LogisticsCode_", "SF", "FastMail_", head.getString("FastMail_")));
        SFLaaSSubOrderCreateRequest subOrder = new SFLaaSSubOrderCreateRequest();
        subOrder.setOrderId(head.getString("TBNo_"));
        // Two parcels are asked for, which gives the two sub waybills.
        subOrder.setParcelQty(2);
        SFLaaSSubOrderCreate create = new SFLaaSSubOrderCreate(SFLaaSConfig.CLIENT_CODE, SFLaaSConfig.CHECK_WORD);
        System.out.printf("  sub waybills %s: %s%n", create.create(JsonTool.toJson(subOrder)), create.getData());
        // The loop polls once a second for up to 20 tries, about 20 seconds, and returns at the
        // first non-empty OssUrl_.
        for (int i = 0; i < 20; i++) {
            MysqlQuery bill = new MysqlQuery(handle);
            bill.add("select OssUrl_ from %s", "t_o2o_electronictemplage");
            bill.addWhere().eq("FastMail_", head.getString("FastMail_")).build();
            if (!bill.openReadonly().getString("OssUrl_").isEmpty()) {
                System.out.println("  cloud print PDF stored at " + bill.getString("OssUrl_"));
                return;
            }
            Thread.sleep(1000);
        }
        System.out.println("  no cloud print PDF arrived");
    }

    /** Adds the row unless the table has one of its key value. */
    private static void save(IHandle handle, String table, String key, DataRow values) {
        // Only rows whose key column equals the key value in values are selected. When none exists
        // the whole row is appended, and an existing row is never updated.
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", table);
        query.addWhere().eq(key, values.getString(key)).build();
        query.open();
        if (query.eof()) {
            query.append();
            query.current().copyValues(values);
            query.post();
        }
    }
}
