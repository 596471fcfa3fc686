// Stand-in for the platform's page footer: the buttons, each a link or a script call.
package site.diteng.common.my.forms.ui.parts;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class UIFooter extends UIComponent {
    private final StringBuilder buttons = new StringBuilder();

    public UIFooter(UIComponent owner) {
        super(owner);
    }

    public void addButton(String caption, String url) {
        buttons.append("<a class=\"button\" href=\"").append(HtmlWriter.escape(url)).append("\">")
                .append(HtmlWriter.escape(caption)).append("</a> ");
    }

    @Override
    public void output(HtmlWriter html) {
        if (buttons.length() > 0)
            html.println("<footer>" + buttons + "</footer>");
    }
}
