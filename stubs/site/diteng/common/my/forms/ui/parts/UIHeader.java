// Stand-in for the platform's page header: the way back (left menus) and the page title.
package site.diteng.common.my.forms.ui.parts;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;

public class UIHeader extends UIComponent {
    private final StringBuilder menus = new StringBuilder();
    private String pageTitle = "";

    public UIHeader(UIComponent owner) {
        super(owner);
    }

    public String getPageTitle() {
        return pageTitle;
    }

    public void setPageTitle(String pageTitle) {
        this.pageTitle = pageTitle;
    }

    public void addLeftMenu(String url, String name) {
        menus.append("<a href=\"").append(HtmlWriter.escape(new UrlRecord().setSite(url).getUrl())).append("\">")
                .append(HtmlWriter.escape(name)).append("</a> › ");
    }

    @Override
    public void output(HtmlWriter html) {
        html.println("<header>" + menus + "<h1>" + HtmlWriter.escape(pageTitle) + "</h1></header>");
    }
}
