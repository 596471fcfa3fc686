// Stand-in for the framework's phone block 992: a bar of buttons.
package cn.cerc.ui.phone;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.vcl.UIButton;

public class Block992 extends UIComponent {

    public Block992(UIComponent owner) {
        super(owner);
    }

    public UIButton addButton(String text) {
        UIButton button = new UIButton(this).setText(text);
        button.setCssProperty("type", "button");
        return button;
    }

    @Override
    public void output(HtmlWriter html) {
        html.print("<div class=\"block992\">");
        outputChildren(html);
        html.println("</div>");
    }
}
