package com.sytenix;

import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlServer;
import cn.cerc.mis.core.AppSession;

/**
 * Starts the program once, as StartApp does, on a fresh database (test.db, default crm_test) and a free port.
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
        try (ServerSocket socket = new ServerSocket(0)) {
            System.setProperty("app.port", String.valueOf(socket.getLocalPort()));
        }
        StartApp.start();
        base = "http://127.0.0.1:" + System.getProperty("app.port");
    }

    public static void sql(String text) throws Exception {
        try (Connection conn = MysqlServer.getConnection(); Statement st = conn.createStatement()) {
            st.execute(text);
        }
    }

    /** GET of path, or POST of the name/value pairs when given; answers the page's text. */
    public static String page(String path, boolean phone, String... form) throws Exception {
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
        return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString()).body();
    }
}
