// Stand-in for the framework's link component: an anchor to a site with parameters, target, text and children.
package cn.cerc.ui.vcl;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;

public class UIUrl extends UIComponent {
    private final UrlRecord url = new UrlRecord();
    private String text = "";
    private String hintMsg;

    public UIUrl() {
        super(null);
    }

    public UIUrl(UIComponent owner) {
        super(owner);
    }

    public UIUrl setSite(String site) {
        url.setSite(site);
        return this;
    }

    public UIUrl setHref(String href) {
        return setSite(href);
    }

    public String getHref() {
        return url.getUrl();
    }

    public UIUrl setTarget(String target) {
        url.setTarget(target);
        return this;
    }

    public UIUrl putParam(String key, String value) {
        url.putParam(key, value);
        return this;
    }

    public UIUrl setText(String text) {
        this.text = text == null ? "" : text;
        return this;
    }

    public UIUrl setHintMsg(String hintMsg) {
        this.hintMsg = hintMsg;
        return this;
    }

    public UIUrl setOnclick(String onclick) {
        setCssProperty("onclick", onclick);
        return this;
    }

    @Override
    public UIUrl setCssClass(String cssClass) {
        super.setCssClass(cssClass);
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        html.print("<a href=\"" + HtmlWriter.escape(url.getUrl()) + "\"");
        if (!url.getTarget().isEmpty())
            html.print(" target=\"" + HtmlWriter.escape(url.getTarget()) + "\"");
        if (hintMsg != null)
            html.print(" onclick=\"return confirm('" + HtmlWriter.escape(hintMsg.replace("'", "\\'")) + "')\"");
        outputAttributes(html);
        html.print(">" + text);
        outputChildren(html);
        html.print("</a>");
    }
}
