// Stand-in for the framework's phone block 116: a title with a button.
package cn.cerc.ui.phone;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.vcl.UIButton;
import cn.cerc.ui.vcl.UISpan;

public class Block116 extends UIComponent {
    private final UISpan title = new UISpan();
    private final UIButton button = new UIButton(null);

    public Block116(UIComponent owner) {
        super(owner);
        button.setCssProperty("type", "button");
    }

    public UISpan getTitle() {
        return title;
    }

    public UIButton getButton() {
        return button;
    }

    @Override
    public void output(HtmlWriter html) {
        html.print("<div class=\"block116\">");
        title.output(html);
        html.print(" ");
        button.output(html);
        html.println("</div>");
    }
}
