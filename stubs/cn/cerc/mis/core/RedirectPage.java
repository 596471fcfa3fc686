// Stand-in for the framework's redirect page: answers the form's request with a redirect to the url plus its parameters.
package cn.cerc.mis.core;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class RedirectPage implements IPage {
    private final AbstractForm form;
    private String url;
    private final Map<String, String> params = new LinkedHashMap<>();

    public RedirectPage(AbstractForm form) {
        this(form, "");
    }

    public RedirectPage(AbstractForm form, String url) {
        this.form = form;
        this.url = url;
    }

    public RedirectPage setUrl(String url) {
        this.url = url;
        return this;
    }

    public RedirectPage put(String key, Object value) {
        params.put(key, value == null ? "" : value.toString());
        return this;
    }

    @Override
    public String execute() throws IOException {
        StringBuilder target = new StringBuilder(url);
        for (var item : params.entrySet()) {
            target.append(target.indexOf("?") < 0 ? '?' : '&').append(URLEncoder.encode(item.getKey(), StandardCharsets.UTF_8))
                    .append('=').append(URLEncoder.encode(item.getValue(), StandardCharsets.UTF_8));
        }
        form.getResponse().sendRedirect(target.toString());
        return null;
    }
}
