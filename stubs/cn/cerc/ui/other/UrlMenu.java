// Stand-in for the framework's menu link: an anchor with a caption.
package cn.cerc.ui.other;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class UrlMenu extends UIComponent {
    private String name = "";
    private String url = "";

    public UrlMenu(UIComponent owner) {
        super(owner);
    }

    public UrlMenu setName(String name) {
        this.name = name;
        return this;
    }

    public UrlMenu setUrl(String url) {
        this.url = url;
        return this;
    }

    @Override
    public UrlMenu setCssStyle(String cssStyle) {
        super.setCssStyle(cssStyle);
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        html.print("<a href=\"" + HtmlWriter.escape(url) + "\"");
        outputAttributes(html);
        html.print(">" + HtmlWriter.escape(name) + "</a>");
    }
}
