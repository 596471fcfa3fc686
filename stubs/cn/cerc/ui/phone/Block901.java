// Stand-in for the framework's phone block 901: lines of notice text.
package cn.cerc.ui.phone;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class Block901 extends UIComponent {
    private final List<String> lines = new ArrayList<>();

    public Block901(UIComponent owner) {
        super(owner);
    }

    public Block901 addLine(String line) {
        lines.add(line);
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        html.print("<div class=\"block901\">");
        for (String line : lines)
            html.print("<p>" + line + "</p>");
        html.println("</div>");
    }
}
