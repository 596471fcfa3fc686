// Stand-in for the framework's phone block 106: one line of text.
package cn.cerc.ui.phone;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.vcl.UISpan;

public class Block106 extends UIComponent {
    private final UISpan content = new UISpan();

    public Block106(UIComponent owner) {
        super(owner);
    }

    public UISpan getContent() {
        return content;
    }

    @Override
    public void output(HtmlWriter html) {
        html.print("<div class=\"block106\">");
        content.output(html);
        html.println("</div>");
    }
}
