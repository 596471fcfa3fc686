// Stand-in for the platform's link sheet: related pages in the toolbar.
package site.diteng.common.my.forms.ui.parts;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;

public class UISheetUrl extends UIComponent {
    private final List<UrlRecord> urls = new ArrayList<>();

    public UISheetUrl(UIComponent owner) {
        super(owner);
    }

    public UrlRecord addUrl() {
        UrlRecord url = new UrlRecord();
        urls.add(url);
        return url;
    }

    @Override
    public void output(HtmlWriter html) {
        for (UrlRecord url : urls)
            html.println("<p><a href=\"" + HtmlWriter.escape(url.getUrl()) + "\">" + HtmlWriter.escape(url.getName())
                    + "</a></p>");
    }
}
