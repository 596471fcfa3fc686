// Stand-in for the framework's HTTP client: posts the put parameters as a form and answers the response text.
package cn.cerc.db.core;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

public class Curl {
    private final Map<String, String> params = new LinkedHashMap<>();

    public Curl put(String key, String value) {
        params.put(key, value);
        return this;
    }

    public String doPost(String url) throws IOException {
        String body = params.entrySet().stream()
                .map(item -> URLEncoder.encode(item.getKey(), StandardCharsets.UTF_8) + "="
                        + URLEncoder.encode(item.getValue() == null ? "" : item.getValue(), StandardCharsets.UTF_8))
                .collect(Collectors.joining("&"));
        HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                .header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8")
                .POST(HttpRequest.BodyPublishers.ofString(body)).build();
        try {
            return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
    }
}
