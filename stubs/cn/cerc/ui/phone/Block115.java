// Stand-in for the framework's phone block 115: a title with an image.
package cn.cerc.ui.phone;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.vcl.UIImage;
import cn.cerc.ui.vcl.UISpan;

public class Block115 extends UIComponent {
    private final UISpan title = new UISpan();
    private final UIImage image = new UIImage();

    public Block115(UIComponent owner) {
        super(owner);
    }

    public UISpan getTitle() {
        return title;
    }

    public UIImage getImage() {
        return image;
    }

    @Override
    public void output(HtmlWriter html) {
        beginTag(html, "div");
        title.output(html);
        if (!image.getSrc().isEmpty())
            image.output(html);
        html.println("</div>");
    }
}
