// Stand-in for the framework's phone block 307: a title with lines, leading to its link.
package cn.cerc.ui.phone;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.vcl.UISpan;

public class Block307 extends UIComponent {
    private final UISpan title = new UISpan();
    private final List<String> items = new ArrayList<>();
    private final UrlRecord url = new UrlRecord();

    public Block307(UIComponent owner) {
        super(owner);
    }

    public UISpan getTitle() {
        return title;
    }

    public Block307 addItem(String item) {
        items.add(item);
        return this;
    }

    public UrlRecord getUrl() {
        return url;
    }

    @Override
    public void output(HtmlWriter html) {
        html.print("<div class=\"block307\"><a href=\"" + HtmlWriter.escape(url.getUrl()) + "\"><div>");
        title.output(html);
        html.print("</div>");
        for (String item : items)
            html.print("<div>" + HtmlWriter.escape(item) + "</div>");
        html.println("</a></div>");
    }
}
