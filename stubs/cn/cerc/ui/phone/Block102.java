// Stand-in for the framework's phone block 102: a title line.
package cn.cerc.ui.phone;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.vcl.UISpan;

public class Block102 extends UIComponent {
    private final UISpan title = new UISpan();

    public Block102(UIComponent owner) {
        super(owner);
    }

    public UISpan getTitle() {
        return title;
    }

    @Override
    public void output(HtmlWriter html) {
        html.print("<div class=\"block102\"><h3>");
        title.output(html);
        html.println("</h3></div>");
    }
}
