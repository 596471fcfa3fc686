// Stand-in for the framework's text component: the text as given (it may hold markup).
package cn.cerc.ui.vcl;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class UIText extends UIComponent {
    private String text = "";

    public UIText() {
        super(null);
    }

    public UIText(UIComponent owner) {
        super(owner);
    }

    public UIText setText(String text) {
        this.text = text == null ? "" : text;
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        html.print(text);
    }
}
