// Stand-in for the platform's help sheet: a caption and lines of help (HTML) in the toolbar.
package site.diteng.common.my.forms.ui.parts;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.db.core.Lang;
import cn.cerc.ui.core.UIComponent;

public class UISheetHelp extends UIComponent {
    private final List<String> lines = new ArrayList<>();
    private String caption = Lang.as("操作提示");

    public UISheetHelp(UIComponent owner) {
        super(owner);
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public void addLine(String line, Object... args) {
        lines.add(args.length == 0 ? line : String.format(line, args));
    }

    @Override
    public void output(HtmlWriter html) {
        html.println("<section class=\"sheet\"><h4>" + HtmlWriter.escape(caption) + "</h4>");
        for (String line : lines)
            html.println("<p class=\"help\">" + line + "</p>");
        html.println("</section>");
    }
}
