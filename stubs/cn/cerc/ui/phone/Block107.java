// Stand-in for the framework's phone block 107: a captioned input offering a list of items.
package cn.cerc.ui.phone;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.vcl.UISpan;
import cn.cerc.ui.vcl.ext.UITextBox;

public class Block107 extends UIComponent {
    private final UISpan caption = new UISpan();
    private final UITextBox input = new UITextBox(null);
    private final List<String> items = new ArrayList<>();

    public Block107(UIComponent owner) {
        super(owner);
    }

    public UISpan getCaption() {
        return caption;
    }

    public UITextBox getInput() {
        return input;
    }

    public List<String> getItems() {
        return items;
    }

    @Override
    public Block107 setId(String id) {
        super.setId(id);
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        String list = (getId() != null ? getId() : "block107_" + System.identityHashCode(this)) + "_items";
        input.setCssProperty("list", list);
        beginTag(html, "div class=\"block107\"");
        caption.output(html);
        input.output(html);
        html.print("<datalist id=\"" + HtmlWriter.escape(list) + "\">");
        for (String item : items)
            html.print("<option value=\"" + HtmlWriter.escape(item) + "\">");
        html.println("</datalist></div>");
    }
}
