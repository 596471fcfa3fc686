// Stand-in for the framework's group box: a div holding its children.
package cn.cerc.ui.vcl.ext;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class UIGroupBox extends UIComponent {

    public UIGroupBox(UIComponent owner) {
        super(owner);
    }

    @Override
    public UIGroupBox setId(String id) {
        super.setId(id);
        return this;
    }

    @Override
    public UIGroupBox setCssClass(String cssClass) {
        super.setCssClass(cssClass);
        return this;
    }

    @Override
    public UIGroupBox setCssStyle(String cssStyle) {
        super.setCssStyle(cssStyle);
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        beginTag(html, "div");
        outputChildren(html);
        html.println("</div>");
    }
}
