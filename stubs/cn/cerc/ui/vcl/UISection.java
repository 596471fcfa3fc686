// Stand-in for the framework's section element.
package cn.cerc.ui.vcl;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class UISection extends UIComponent {

    public UISection(UIComponent owner) {
        super(owner);
    }

    @Override
    public void output(HtmlWriter html) {
        beginTag(html, "section");
        outputChildren(html);
        html.println("</section>");
    }
}
