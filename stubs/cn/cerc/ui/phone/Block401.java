// Stand-in for the framework's phone block 401: a product card: image, title, stock, price and a button.
package cn.cerc.ui.phone;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.vcl.UIButton;
import cn.cerc.ui.vcl.UIImage;
import cn.cerc.ui.vcl.UISpan;

public class Block401 extends UIComponent {
    private final UIImage product = new UIImage();
    private final List<String> images = new ArrayList<>();
    private final UISpan describe = new UISpan();
    private final UISpan remark = new UISpan();
    private final UIButton button = new UIButton(null);
    private String title = "";
    private String url;

    public Block401(UIComponent owner) {
        super(owner);
        product.setRole("product");
        button.setCssProperty("type", "button");
    }

    public UIImage getProduct() {
        return product;
    }

    public Block401 setTitle(String format, Object... args) {
        this.title = String.format(format, args);
        return this;
    }

    public Block401 addImage(String src) {
        images.add(src);
        return this;
    }

    public UISpan getDescribe() {
        return describe;
    }

    public UISpan getRemark() {
        return remark;
    }

    public UIButton getButton() {
        return button;
    }

    public Block401 setUrl(String url) {
        this.url = url;
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        html.print("<div class=\"block401\">");
        if (url != null)
            html.print("<a href=\"" + HtmlWriter.escape(url) + "\">");
        product.output(html);
        for (String image : images)
            html.print("<img src=\"" + HtmlWriter.escape(image) + "\">");
        html.print("<div>" + title + "</div>");
        if (url != null)
            html.print("</a>");
        html.print("<div>");
        describe.output(html);
        html.print("</div><div>");
        remark.output(html);
        button.output(html);
        html.print("</div>");
        outputChildren(html);
        html.println("</div>");
    }
}
