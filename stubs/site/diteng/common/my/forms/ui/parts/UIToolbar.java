// Stand-in for the platform's page toolbar: the side panel that holds the help and link sheets.
package site.diteng.common.my.forms.ui.parts;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class UIToolbar extends UIComponent {
    private UISheetHelp sheetHelp;

    public UIToolbar(UIComponent owner) {
        super(owner);
    }

    public UISheetHelp getSheetHelp() {
        if (sheetHelp == null)
            sheetHelp = new UISheetHelp(this);
        return sheetHelp;
    }

    @Override
    public void output(HtmlWriter html) {
        html.println("<aside class=\"toolbar\">");
        outputChildren(html);
        html.println("</aside>");
    }
}
