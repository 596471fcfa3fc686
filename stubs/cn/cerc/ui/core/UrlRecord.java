// Stand-in for the framework's link record: a site with its query parameters, a caption and a target.
package cn.cerc.ui.core;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class UrlRecord {
    private String site = "";
    private String name = "";
    private String target = "";
    private String text;
    private final Map<String, String> params = new LinkedHashMap<>();

    public static UrlRecord builder(String site) {
        return new UrlRecord().setSite(site);
    }

    public UrlRecord setSite(String site) {
        this.site = site == null ? "" : site;
        return this;
    }

    public UrlRecord setSite(String format, Object... args) {
        return setSite(String.format(format, args));
    }

    public UrlRecord setName(String name) {
        this.name = name;
        return this;
    }

    public String getName() {
        return name;
    }

    public UrlRecord setTarget(String target) {
        this.target = target == null ? "" : target;
        return this;
    }

    public String getTarget() {
        return target;
    }

    /** The link's text, where the code gives one. */
    public UrlRecord setText(String text) {
        this.text = text;
        return this;
    }

    public String getText() {
        return text;
    }

    public UrlRecord putParam(String key, String value) {
        params.put(key, value == null ? "" : value);
        return this;
    }

    public UrlRecord put(String key, Object value) {
        return putParam(key, String.valueOf(value));
    }

    public UrlRecord build() {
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
