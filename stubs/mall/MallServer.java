// Stand-in for the own mall's API: an HTTP server on 127.0.0.1 answering a fishing-app member's points ledger and last app login from the fishing-app tables, and keeping the shops synced to it (t_mall_shop).
package mall;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpServer;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.ServerConfig;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import site.diteng.common.admin.task.ProducerHandle;

/**
 * Answers the mall's API from this server's own tables instead of a remote mall: every reply has
 * status 200, and any runtime error, including the checks in user(), becomes result false with the
 * exception message.
 */
public class MallServer {
    private static final ObjectMapper JSON = new ObjectMapper();

    /** Starts the mall when the mall.url setting points at this machine; a free port is named to the settings. */
    public static void start() throws IOException {
        if (!ServerConfig.getProperty("mall.url", "").startsWith("http://127.0.0.1:"))
            return;
        HttpServer server = HttpServer.create(
                new InetSocketAddress("127.0.0.1", Integer.parseInt(ServerConfig.getProperty("mall.port", "0"))), 0);
        serve(server, "/api/integral", MallServer::integral);
        serve(server, "/api/userClient", MallServer::userClient);
        serve(server, "/api/shopInfo", MallServer::shopInfo);
        server.start();
        System.setProperty("mall.port", String.valueOf(server.getAddress().getPort()));
    }

    /** The points records of the app user of mobile at shop corpNo from startDate to endDate; head: the user and totals. */
    static ObjectNode integral(Map<String, String> form) {
        MysqlQuery user = user(form.get("mobile"));
        String shop = form.getOrDefault("corpNo", "");
        MysqlQuery query = new MysqlQuery(new ProducerHandle());
        query.add("select create_time_ as date_,order_sn_,integral_,category_,remark_ from %s", "t_diaoyou_integral");
        query.addWhere().eq("shop_no_", shop).eq("user_code_", user.getString("user_code_")).between("create_time_",
                new FastDate(form.get("startDate")).toDayStart(), new FastDate(form.get("endDate")).toDayEnd()).build();
        query.add("order by create_time_ desc");
        query.openReadonly();
        MysqlQuery total = new MysqlQuery(new ProducerHandle());
        total.add("select sum(case when category_=1 then 0 else integral_ end) as income,");
        total.add("sum(case when category_=1 then integral_ else 0 end) as expend from %s", "t_diaoyou_integral");
        total.addWhere().eq("shop_no_", shop).eq("user_code_", user.getString("user_code_")).build();
        total.openReadonly();
        DataSet data = new DataSet().appendDataSet(query);
        data.head().setValue("userCode", user.getString("user_code_")).setValue("name", user.getString("name_"))
                .setValue("mobile", user.getString("mobile_")).setValue("income", total.getDouble("income"))
                .setValue("expend", total.getDouble("expend"))
                .setValue("balance", total.getDouble("income") - total.getDouble("expend"));
        // In this stub income, expend and balance add up all of the member's records at the shop,
        // while the listed records are only those between startDate and endDate.
        return JSON.createObjectNode().put("result", true).put("message", "").put("data", data.setOk().json());
    }

    /** The last app login of the user of mobile: ClientIP_, Country_, Region_, City_, Isp_. */
    static ObjectNode userClient(Map<String, String> form) {
        MysqlQuery query = new MysqlQuery(new ProducerHandle());
        query.add("select clientIP_ as ClientIP_,Country_,Region_,City_,Isp_,LoginTime_ from %s", "t_diaoyou_login");
        query.addWhere().eq("user_code_", user(form.get("mobile")).getString("user_code_")).build();
        query.add("order by LoginTime_ desc");
        query.setMaximum(1);
        query.openReadonly();
        if (query.eof())
            throw new IllegalArgumentException("该钓友没有登录记录");
        return JSON.createObjectNode().put("result", true).put("message", "")
                .put("data", new DataSet().appendDataSet(query).setOk().json());
    }

    /** Keeps the posted fields of a shop (shop_code_, corp_no_, shop_name_, status_, ...) as the mall's copy of it. */
    static ObjectNode shopInfo(Map<String, String> form) {
        MysqlQuery shop = new MysqlQuery(new ProducerHandle());
        shop.add("select * from %s", "t_mall_shop");
        shop.addWhere().eq("shop_code_", form.getOrDefault("shop_code_", "")).build();
        shop.open();
        // An unknown shop_code_ gets a new t_mall_shop row, so posting a shop both creates it and
        // updates it later.
        if (shop.eof())
            shop.append().setValue("shop_code_", form.getOrDefault("shop_code_", ""));
        shop.setValue("corp_no_", form.get("corp_no_")).setValue("shop_name_", form.get("shop_name_"))
                .setValue("status_", Utils.strToIntDef(form.getOrDefault("status_", ""), 0)).setValue("data_", JSON.valueToTree(form).toString())
                .setValue("update_time_", new Datetime());
        shop.post();
        return JSON.createObjectNode().put("result", true).put("message", "");
    }

    private static MysqlQuery user(String mobile) {
        if (mobile == null || mobile.isEmpty())
            throw new IllegalArgumentException("手机号不允许为空");
        MysqlQuery user = new MysqlQuery(new ProducerHandle());
        user.add("select user_code_,name_,mobile_ from %s", "t_diaoyou_user");
        user.addWhere().eq("mobile_", mobile).build();
        user.openReadonly();
        if (user.eof())
            throw new IllegalArgumentException(String.format("手机号 %s 不是钓友", mobile));
        return user;
    }

    /** Answers POSTs of the path with the JSON of the handler, given the form and query fields; a refusal as result false. */
    private static void serve(HttpServer server, String path, Function<Map<String, String>, ObjectNode> handler) {
        server.createContext(path, exchange -> {
            ObjectNode reply;
            try {
                Map<String, String> form = new HashMap<>();
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                String query = exchange.getRequestURI().getRawQuery();
                // Body fields are read first and putIfAbsent keeps them, so a key sent in both the
                // body and the query string takes the body's value.
                for (String pair : (body + "&" + (query == null ? "" : query)).split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0)
                        form.putIfAbsent(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                                URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
                reply = handler.apply(form);
            } catch (RuntimeException e) {
                reply = JSON.createObjectNode().put("result", false).put("message", String.valueOf(e.getMessage()));
            }
            byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
    }
}
