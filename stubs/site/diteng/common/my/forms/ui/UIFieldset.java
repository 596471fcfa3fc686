// Stand-in for the platform's field set: its lines (components) one under another.
package site.diteng.common.my.forms.ui;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class UIFieldset extends UIComponent {

    public UIFieldset(UIComponent owner) {
        super(owner);
    }

    public void addLine(UIComponent line) {
        line.setOwner(this);
    }

    @Override
    public void output(HtmlWriter html) {
        beginTag(html, "fieldset");
        for (UIComponent child : getComponents()) {
            html.print("<div class=\"line\">");
            child.output(html);
            html.println("</div>");
        }
        html.println("</fieldset>");
    }
}
