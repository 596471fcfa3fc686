// Stand-in for the platform's help sheet: lines of help text in the toolbar.
package site.diteng.common.my.forms.ui.parts;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class UISheetHelp extends UIComponent {
    private final List<String> lines = new ArrayList<>();

    public UISheetHelp(UIComponent owner) {
        super(owner);
    }

    public void addLine(String line) {
        lines.add(line);
    }

    @Override
    public void output(HtmlWriter html) {
        for (String line : lines)
            html.println("<p class=\"help\">" + HtmlWriter.escape(line) + "</p>");
    }
}
