// Stand-in for the platform's advertising block: a slider of pictures of the given height.
package site.diteng.common.my.forms.ui.other;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class BlockAD extends UIComponent {
    private final UISwiper swiper = new UISwiper(this);
    private int height;

    public BlockAD(UIComponent owner) {
        super(owner);
        swiper.setCssClass("blockAD");
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void addImage(String url) {
        swiper.addImage(url);
    }

    @Override
    public void output(HtmlWriter html) {
        html.println("<div class=\"block601\"" + (height > 0 ? " style=\"height:" + height + "px\"" : "") + ">");
        swiper.output(html);
        html.println("</div>");
    }
}
