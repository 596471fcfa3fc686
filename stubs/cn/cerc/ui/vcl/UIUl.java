// Stand-in for the framework's list: a ul element whose items are li elements.
package cn.cerc.ui.vcl;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class UIUl extends UIComponent {

    public UIUl(UIComponent owner) {
        super(owner);
    }

    public UIComponent addItem() {
        return new UIComponent(this) {
            @Override
            public void output(HtmlWriter html) {
                beginTag(html, "li");
                outputChildren(html);
                html.println("</li>");
            }
        };
    }

    @Override
    public void output(HtmlWriter html) {
        beginTag(html, "ul");
        outputChildren(html);
        html.println("</ul>");
    }
}
