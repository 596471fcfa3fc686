// Stand-in for the framework's phone block 104: a search box with its submit button.
package cn.cerc.ui.phone;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.vcl.UIButton;
import cn.cerc.ui.vcl.ext.UITextBox;

public class Block104 extends UIComponent {
    private final UITextBox input = new UITextBox(null);
    private final UIButton submit = new UIButton(null);

    public Block104(UIComponent owner) {
        super(owner);
        submit.setText("🔍");
    }

    public UITextBox getInput() {
        return input;
    }

    public UIButton getSubmit() {
        return submit;
    }

    @Override
    public void output(HtmlWriter html) {
        html.print("<div class=\"block104\">");
        input.output(html);
        submit.output(html);
        html.println("</div>");
    }
}
