// Stand-in for the framework's phone block 306: a title with lines below.
package cn.cerc.ui.phone;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.vcl.UISpan;

public class Block306 extends UIComponent {
    private final UISpan title = new UISpan();
    private final List<String> items = new ArrayList<>();

    public Block306(UIComponent owner) {
        super(owner);
    }

    public UISpan getTitle() {
        return title;
    }

    public Block306 addItem(String format, Object... args) {
        items.add(String.format(format, args));
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        html.print("<div class=\"block306\"><div>");
        title.output(html);
        html.print("</div>");
        for (String item : items)
            html.print("<div>" + item + "</div>");
        html.println("</div>");
    }
}
