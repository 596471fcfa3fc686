// Stand-in for the framework's phone block 602: a row of images.
package cn.cerc.ui.phone;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class Block602 extends UIComponent {
    private final List<String> images = new ArrayList<>();

    public Block602(UIComponent owner) {
        super(owner);
    }

    public Block602 addImage(String src) {
        images.add(src);
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        html.print("<div class=\"block602\">");
        for (String image : images)
            html.print("<img src=\"" + HtmlWriter.escape(image) + "\">");
        html.println("</div>");
    }
}
