// Stand-in for the platform's link sheet: a caption and related pages in the toolbar.
package site.diteng.common.my.forms.ui.parts;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.db.core.Lang;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;

public class UISheetUrl extends UIComponent {
    private final List<UrlRecord> urls = new ArrayList<>();
    private String caption = Lang.as("相关操作");

    public UISheetUrl(UIComponent owner) {
        super(owner);
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public UrlRecord addUrl() {
        UrlRecord url = new UrlRecord();
        urls.add(url);
        return url;
    }

    @Override
    public void output(HtmlWriter html) {
        html.println("<section class=\"sheet\"><h4>" + HtmlWriter.escape(caption) + "</h4>");
        for (UrlRecord url : urls)
            html.println("<p><a href=\"" + HtmlWriter.escape(url.getUrl()) + "\">" + HtmlWriter.escape(url.getName())
                    + "</a></p>");
        html.println("</section>");
    }
}
