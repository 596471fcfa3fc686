// Stand-in for the platform's image slider: its images as slides; unless told otherwise the page starts it itself.
package site.diteng.common.my.forms.ui.other;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class UISwiper extends UIComponent {
    private final List<String> imageList = new ArrayList<>();
    private boolean autoInit = true;

    public UISwiper(UIComponent owner) {
        super(owner);
    }

    public void setAutoInit(boolean autoInit) {
        this.autoInit = autoInit;
    }

    public void addImage(String url) {
        imageList.add(url);
    }

    public List<String> getImageList() {
        return imageList;
    }

    @Override
    public void output(HtmlWriter html) {
        String css = getCssClass() == null ? "" : " " + getCssClass();
        html.print("<div class=\"swiper-container" + HtmlWriter.escape(css) + "\"><div class=\"swiper-wrapper\">");
        for (String url : imageList)
            html.print("<div class=\"swiper-slide\"><img src=\"" + HtmlWriter.escape(url) + "\"></div>");
        html.println("</div></div>");
        if (autoInit && getCssClass() != null)
            html.println("<script>startSwiper('." + getCssClass().split(" ")[0] + "');</script>");
    }
}
