// Stand-in for the framework's label: a label element for an input, with its text and children.
package cn.cerc.ui.vcl;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class UILabel extends UIComponent {
    private String text = "";

    public UILabel(UIComponent owner) {
        super(owner);
    }

    public UILabel setText(String text) {
        this.text = text == null ? "" : text;
        return this;
    }

    public UILabel setFor(String id) {
        setCssProperty("for", id);
        return this;
    }

    public UILabel setForid(String id) {
        return setFor(id);
    }

    @Override
    public void output(HtmlWriter html) {
        beginTag(html, "label");
        html.print(text);
        outputChildren(html);
        html.print("</label>");
    }
}
