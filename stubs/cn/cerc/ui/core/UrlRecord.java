// Stand-in for the framework's link record: a site with its query parameters and a caption.
package cn.cerc.ui.core;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class UrlRecord {
    private String site = "";
    private String name = "";
    private final Map<String, String> params = new LinkedHashMap<>();

    public UrlRecord setSite(String site) {
        this.site = site;
        return this;
    }

    public UrlRecord setName(String name) {
        this.name = name;
        return this;
    }

    public String getName() {
        return name;
    }

    public UrlRecord putParam(String key, String value) {
        params.put(key, value);
        return this;
    }

    public String getUrl() {
        StringBuilder url = new StringBuilder(site);
        String sep = site.contains("?") ? "&" : "?";
        for (Map.Entry<String, String> item : params.entrySet()) {
            url.append(sep).append(item.getKey()).append('=')
                    .append(URLEncoder.encode(String.valueOf(item.getValue()), StandardCharsets.UTF_8));
            sep = "&";
        }
        return url.toString();
    }
}
