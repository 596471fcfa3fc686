// Stand-in for the platform's card: a caption (HTML) with a menu link, over its lines.
package site.diteng.common.my.forms.ui.parts;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.other.UrlMenu;

public class UISheetCard extends UIComponent {
    private String caption = "";
    private UrlMenu url;

    public UISheetCard(UIComponent owner) {
        super(owner);
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public UrlMenu getUrl() {
        if (url == null)
            url = new UrlMenu(null);
        return url;
    }

    @Override
    public void output(HtmlWriter html) {
        html.print("<section class=\"card\"><h4>" + caption);
        if (url != null)
            url.output(html);
        html.println("</h4>");
        for (UIComponent child : getComponents()) {
            html.print("<div>");
            child.output(html);
            html.println("</div>");
        }
        html.println("</section>");
    }
}
