// Stand-in for the framework's div: a div element with its text and children.
package cn.cerc.ui.vcl;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class UIDiv extends UIComponent {
    private String text = "";

    public UIDiv(UIComponent owner) {
        super(owner);
    }

    public UIDiv setText(String text) {
        this.text = text == null ? "" : text;
        return this;
    }

    @Override
    public UIDiv setId(String id) {
        super.setId(id);
        return this;
    }

    @Override
    public UIDiv setCssClass(String cssClass) {
        super.setCssClass(cssClass);
        return this;
    }

    @Override
    public UIDiv setCssStyle(String cssStyle) {
        super.setCssStyle(cssStyle);
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        beginTag(html, "div");
        html.print(text);
        outputChildren(html);
        html.println("</div>");
    }
}
