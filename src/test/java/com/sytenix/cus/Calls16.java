package com.sytenix.cus;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import redis.clients.jedis.Jedis;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.mysql.MysqlServer;
import cn.cerc.db.redis.JedisFactory;

/** Calls the tests of issue 16 make: /services as the platform does, one SQL value, dropping cached answers. */
final class Calls16 {
    private static final HttpClient CLIENT = HttpClient.newHttpClient();

    /** POSTs dataIn to /services/{name}; answers the dataOut. */
    static DataSet service(String name, DataSet dataIn) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + System.getProperty("app.port")
                + "/services/" + name)).POST(HttpRequest.BodyPublishers.ofString(dataIn.json())).build();
        return new DataSet().setJson(CLIENT.send(request, HttpResponse.BodyHandlers.ofString()).body());
    }

    static DataSet ok(String name, DataSet dataIn) throws Exception {
        DataSet ds = service(name, dataIn);
        assertEquals(true, ds.isOk(), name + ": " + ds.message());
        return ds;
    }

    static DataSet head(Object... pairs) {
        DataSet ds = new DataSet();
        for (int i = 0; i < pairs.length; i += 2)
            ds.head().setValue((String) pairs[i], pairs[i + 1]);
        return ds;
    }

    static String value(String sql) throws Exception {
        try (Connection conn = MysqlServer.getConnection(); Statement st = conn.createStatement();
                ResultSet rs = st.executeQuery(sql)) {
            return rs.next() ? rs.getString(1) : null;
        }
    }

    static void dropKeys(String pattern) {
        try (Jedis jedis = JedisFactory.getJedis()) {
            for (String key : jedis.keys(pattern))
                jedis.del(key);
        }
    }
}
