// Stand-in for the platform's notice block: lines of news (HTML) behind a horn.
package site.diteng.common.my.forms.ui;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class BlockHorn extends UIComponent {
    private final List<String> lines = new ArrayList<>();

    public BlockHorn(UIComponent owner) {
        super(owner);
    }

    public void addLine(String line) {
        lines.add(line);
    }

    @Override
    public void output(HtmlWriter html) {
        html.print("<div class=\"block605\">📢");
        for (String line : lines)
            html.print(" <span>" + line + "</span>");
        html.println("</div>");
    }
}
