package com.sytenix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlServer;
import cn.cerc.db.redis.JedisFactory;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.AppSession;
import jxl.Sheet;
import jxl.Workbook;
import redis.clients.jedis.Jedis;

/**
 * Starts the program once, as StartApp does, on a fresh database (test.db, default crm_test) and a free port; and the
 * calls the tests share: pages, redirects, services, uploads, exported sheets, one SQL value, cached keys.
 */
public class TestApp {
    public static final IHandle HANDLE = AppSession::signIn;
    private static final HttpClient CLIENT = HttpClient.newHttpClient();
    private static String base;

    public static synchronized void start() throws Exception {
        if (base != null)
            return;
        String db = System.getProperty("test.db", "crm_test");
        System.setProperty("db.url", "jdbc:mariadb://127.0.0.1:3306/" + db);
        try (Connection conn = MysqlServer.getConnection("jdbc:mariadb://127.0.0.1:3306/");
                Statement st = conn.createStatement()) {
            st.execute("drop database if exists " + db);
        }
        // the web server takes a free port itself (no gap in which a stand-in server could take it), then names it
        System.setProperty("app.port", "0");
        System.setProperty("app.port", String.valueOf(StartApp.start().getConnector().getLocalPort()));
        base = "http://127.0.0.1:" + System.getProperty("app.port");
    }

    public static void sql(String text) throws Exception {
        try (Connection conn = MysqlServer.getConnection(); Statement st = conn.createStatement()) {
            st.execute(text);
        }
    }

    /** The first column of the first row of the query, null when none. */
    public static String value(String sql) throws Exception {
        try (Connection conn = MysqlServer.getConnection(); Statement st = conn.createStatement();
                ResultSet rs = st.executeQuery(sql)) {
            return rs.next() ? rs.getString(1) : null;
        }
    }

    /** GET of path, or POST of the name/value pairs when given; answers the page's text. */
    public static String page(String path, boolean phone, String... form) throws Exception {
        return CLIENT.send(request(path, phone, form), HttpResponse.BodyHandlers.ofString()).body();
    }

    /** Where a GET of path sends the browser (its redirect), empty when it sends it nowhere. */
    public static String location(String path, boolean phone) throws Exception {
        return CLIENT.send(request(path, phone), HttpResponse.BodyHandlers.discarding()).headers().firstValue("Location")
                .orElse("");
    }

    /** The first sheet of the workbook a GET of path answers. */
    public static Sheet sheet(String path) throws Exception {
        byte[] xls = CLIENT.send(request(path, false), HttpResponse.BodyHandlers.ofByteArray()).body();
        return Workbook.getWorkbook(new ByteArrayInputStream(xls)).getSheet(0);
    }

    /** POSTs multipart/form-data: triples of name, file name (null for a plain field) and content; answers the reply. */
    public static byte[] post(String path, Object... parts) throws Exception {
        String boundary = "----testboundary";
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (int i = 0; i < parts.length; i += 3) {
            String head = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + parts[i] + "\""
                    + (parts[i + 1] != null ? "; filename=\"" + parts[i + 1] + "\"\r\nContent-Type: application/octet-stream" : "")
                    + "\r\n\r\n";
            body.write(head.getBytes(StandardCharsets.UTF_8));
            body.write(parts[i + 2] instanceof byte[] data ? data : String.valueOf(parts[i + 2]).getBytes(StandardCharsets.UTF_8));
            body.write("\r\n".getBytes(StandardCharsets.UTF_8));
        }
        body.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        HttpRequest request = HttpRequest.newBuilder(URI.create(base + path))
                .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())).build();
        return CLIENT.send(request, HttpResponse.BodyHandlers.ofByteArray()).body();
    }

    /** As post, answering the reply's text. */
    public static String upload(String path, Object... parts) throws Exception {
        return new String(post(path, parts), StandardCharsets.UTF_8);
    }

    /** POSTs the DataSet JSON to /services/{name}, as the platform does; answers the dataOut. */
    public static DataSet service(String name, String json) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create(base + "/services/" + name))
                .POST(HttpRequest.BodyPublishers.ofString(json)).build();
        return new DataSet().setJson(CLIENT.send(request, HttpResponse.BodyHandlers.ofString()).body());
    }

    /** As service, with the DataSet; the call must answer ok. */
    public static DataSet ok(String name, DataSet dataIn) throws Exception {
        DataSet ds = service(name, dataIn.json());
        assertEquals(true, ds.isOk(), name + ": " + ds.message());
        return ds;
    }

    /** A DataSet whose head holds the name/value pairs. */
    public static DataSet head(Object... pairs) {
        DataSet ds = new DataSet();
        for (int i = 0; i < pairs.length; i += 2)
            ds.head().setValue((String) pairs[i], pairs[i + 1]);
        return ds;
    }

    /** Drops the cached keys of the pattern from Redis. */
    public static void dropKeys(String pattern) {
        try (Jedis jedis = JedisFactory.getJedis()) {
            for (String key : jedis.keys(pattern))
                jedis.del(key);
        }
    }

    /** The local call of the service with headIn fails with the message. */
    public static void assertRefused(String message, ServiceSign sign, DataRow headIn) {
        ServiceSign svr = sign.callLocal(HANDLE, headIn);
        assertTrue(svr.isFail());
        assertEquals(message, svr.message());
    }

    private static HttpRequest request(String path, boolean phone, String... form) {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path));
        if (phone)
            request.header("User-Agent", "Mozilla/5.0 (Linux; Android 13) Mobile");
        if (form.length > 0) {
            List<String> pairs = new ArrayList<>();
            for (int i = 0; i < form.length; i += 2)
                pairs.add(form[i] + "=" + URLEncoder.encode(form[i + 1], StandardCharsets.UTF_8));
            request.header("Content-Type", "application/x-www-form-urlencoded")
                    .POST(HttpRequest.BodyPublishers.ofString(String.join("&", pairs)));
        }
        return request.build();
    }
}
