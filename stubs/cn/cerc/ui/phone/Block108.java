// Stand-in for the framework's phone block 108: a labelled input.
package cn.cerc.ui.phone;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.vcl.UILabel;
import cn.cerc.ui.vcl.ext.UITextBox;

public class Block108 extends UIComponent {
    private final UILabel label = new UILabel(null);
    private final UITextBox input = new UITextBox(null);

    public Block108(UIComponent owner) {
        super(owner);
    }

    public UILabel getLabel() {
        return label;
    }

    public UITextBox getInput() {
        return input;
    }

    @Override
    public void output(HtmlWriter html) {
        html.print("<div class=\"block108\">");
        label.output(html);
        input.output(html);
        html.println("</div>");
    }
}
