// Stand-in for the platform's image list: a caption over images, each with its delete link where wanted.
package site.diteng.common.my.forms.ui.other;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.db.core.Lang;
import cn.cerc.ui.core.UIComponent;

public class UIImageList extends UIComponent {
    private final String caption;
    private final List<String[]> images = new ArrayList<>();

    public UIImageList(UIComponent owner, String caption) {
        super(owner);
        this.caption = caption;
    }

    public void add(String url, String deleteUrl) {
        add(url, deleteUrl, !deleteUrl.isEmpty());
    }

    public void add(String url, String deleteUrl, boolean canDelete) {
        images.add(new String[] { url, canDelete ? deleteUrl : null });
    }

    @Override
    public void output(HtmlWriter html) {
        html.println("<div class=\"imageList\"><h4>" + HtmlWriter.escape(caption) + "</h4>");
        for (String[] image : images) {
            if (image[0] == null || image[0].isEmpty())
                continue;
            html.print("<div class=\"image\"><img src=\"" + HtmlWriter.escape(image[0]) + "\">");
            if (image[1] != null)
                html.print(" <a href=\"" + HtmlWriter.escape(image[1]) + "\">" + Lang.as("删除") + "</a>");
            html.println("</div>");
        }
        html.println("</div>");
    }
}
