// Stand-in for the framework's link component: an anchor to a site with parameters, target and text.
package cn.cerc.ui.vcl;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;

public class UIUrl extends UIComponent {
    private final UrlRecord url = new UrlRecord();
    private String target = "";
    private String text = "";

    public UIUrl(UIComponent owner) {
        super(owner);
    }

    public UIUrl setSite(String site) {
        url.setSite(site);
        return this;
    }

    public UIUrl setTarget(String target) {
        this.target = target;
        return this;
    }

    public UIUrl putParam(String key, String value) {
        url.putParam(key, value);
        return this;
    }

    public UIUrl setText(String text) {
        this.text = text;
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        html.print("<a href=\"" + HtmlWriter.escape(url.getUrl()) + "\"");
        if (!target.isEmpty())
            html.print(" target=\"" + HtmlWriter.escape(target) + "\"");
        html.print(">" + HtmlWriter.escape(text) + "</a>");
    }
}
