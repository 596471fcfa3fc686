package com.sytenix.cus;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.mysql.MysqlServer;

/** Calls the tests of issue 7 make besides TestApp's: /services with a DataSet JSON, multipart posts, one SQL value. */
final class Calls7 {
    private static final HttpClient CLIENT = HttpClient.newHttpClient();

    private static URI uri(String path) {
        return URI.create("http://127.0.0.1:" + System.getProperty("app.port") + path);
    }

    static DataSet service(String name, String json) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(uri("/services/" + name))
                .POST(HttpRequest.BodyPublishers.ofString(json)).build();
        return new DataSet().setJson(CLIENT.send(request, HttpResponse.BodyHandlers.ofString()).body());
    }

    /** Posts multipart/form-data: the plain field submit=upload and the files as pairs of file name and content. */
    static String upload(String path, String... files) throws Exception {
        String boundary = "----i7boundary";
        StringBuilder body = new StringBuilder("--" + boundary
                + "\r\nContent-Disposition: form-data; name=\"submit\"\r\n\r\nupload\r\n");
        for (int i = 0; i < files.length; i += 2)
            body.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"file1\"; filename=\"")
                    .append(files[i]).append("\"\r\nContent-Type: application/octet-stream\r\n\r\n").append(files[i + 1])
                    .append("\r\n");
        body.append("--").append(boundary).append("--\r\n");
        HttpRequest request = HttpRequest.newBuilder(uri(path))
                .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8)).build();
        return CLIENT.send(request, HttpResponse.BodyHandlers.ofString()).body();
    }

    static String value(String sql) throws Exception {
        try (Connection conn = MysqlServer.getConnection(); Statement st = conn.createStatement();
                ResultSet rs = st.executeQuery(sql)) {
            return rs.next() ? rs.getString(1) : null;
        }
    }
}
