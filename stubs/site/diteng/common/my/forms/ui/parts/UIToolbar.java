// Stand-in for the platform's page toolbar: the side panel that holds the help and link sheets.
package site.diteng.common.my.forms.ui.parts;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class UIToolbar extends UIComponent {

    public UIToolbar(UIComponent owner) {
        super(owner);
    }

    @Override
    public void output(HtmlWriter html) {
        html.println("<aside class=\"toolbar\">");
        super.output(html);
        html.println("</aside>");
    }
}
