// Stand-in for the framework's text component: escaped plain text.
package cn.cerc.ui.vcl;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class UIText extends UIComponent {
    private String text = "";

    public UIText() {
        super(null);
    }

    public UIText setText(String text) {
        this.text = text;
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        html.print(HtmlWriter.escape(text));
    }
}
