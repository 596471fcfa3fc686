// Stand-in for the platform's page header: the way back (left menus), the page title and the right menus.
package site.diteng.common.my.forms.ui.parts;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;

public class UIHeader extends UIComponent {
    private final StringBuilder leftMenus = new StringBuilder();
    private final StringBuilder rightMenus = new StringBuilder();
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
        leftMenus.append("<a href=\"").append(HtmlWriter.escape(new UrlRecord().setSite(url).getUrl())).append("\">")
                .append(HtmlWriter.escape(name)).append("</a> › ");
    }

    /** A menu on the right; its caption is HTML (an icon and a text). */
    public void addRightMenu(String url, String caption) {
        rightMenus.append(" <a href=\"").append(HtmlWriter.escape(url)).append("\">").append(caption).append("</a>");
    }

    @Override
    public void output(HtmlWriter html) {
        html.println("<header>" + leftMenus + "<h1>" + HtmlWriter.escape(pageTitle) + "</h1>"
                + (rightMenus.length() > 0 ? "<nav class=\"right\">" + rightMenus + "</nav>" : "") + "</header>");
    }
}
