// Stand-in for the framework's phone block 117: a row of clickable items.
package cn.cerc.ui.phone;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.vcl.UISpan;

public class Block117 extends UIComponent {

    public Block117(UIComponent owner) {
        super(owner);
    }

    /** An item showing the html; a click runs the script. */
    public UISpan addUrl(String html, String onclick) {
        return new UISpan(this).setText(html).setOnclick(onclick);
    }

    @Override
    public void output(HtmlWriter html) {
        html.print("<div class=\"block117\">");
        outputChildren(html);
        html.println("</div>");
    }
}
