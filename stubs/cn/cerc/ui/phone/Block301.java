// Stand-in for the framework's phone block 301: icons, a title and labelled lines, leading to its link.
package cn.cerc.ui.phone;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.vcl.UIImage;

public class Block301 extends UIComponent {
    private final UIImage leftIcon = new UIImage();
    private final UIImage rightIcon = new UIImage();
    private final List<UIImage> icons = new ArrayList<>();
    private final Map<String, String> items = new LinkedHashMap<>();
    private final UrlRecord operator = new UrlRecord();
    private String title = "";

    public Block301(UIComponent owner) {
        super(owner);
    }

    public UIImage getLeftIcon() {
        return leftIcon;
    }

    public UIImage getRightIcon() {
        return rightIcon;
    }

    public Block301 setTitle(String format, Object... args) {
        this.title = String.format(format, args);
        return this;
    }

    public Block301 add(String label, String value) {
        items.put(label, value);
        return this;
    }

    public Block301 addIcon(UIImage icon) {
        icons.add(icon);
        return this;
    }

    /** The link the block leads to. */
    public UrlRecord getOperator() {
        return operator;
    }

    @Override
    public void output(HtmlWriter html) {
        html.print("<div class=\"block301\">");
        if (!leftIcon.getSrc().isEmpty())
            leftIcon.output(html);
        html.print("<a href=\"" + HtmlWriter.escape(operator.getUrl()) + "\"><div>" + title);
        for (UIImage icon : icons)
            icon.output(html);
        html.print("</div>");
        for (Map.Entry<String, String> item : items.entrySet())
            html.print("<div>" + HtmlWriter.escape(item.getKey()) + ": " + HtmlWriter.escape(item.getValue()) + "</div>");
        html.print("</a>");
        if (!rightIcon.getSrc().isEmpty())
            rightIcon.output(html);
        html.println("</div>");
    }
}
