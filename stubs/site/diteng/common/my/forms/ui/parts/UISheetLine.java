// Stand-in for the platform's line sheet: a caption (markup as given) over its items (totals and the like).
package site.diteng.common.my.forms.ui.parts;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class UISheetLine extends UIComponent {
    private String caption = "";

    public UISheetLine(UIComponent owner) {
        super(owner);
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    @Override
    public void output(HtmlWriter html) {
        html.println("<section class=\"sheet\"><h4>" + caption + "</h4>");
        outputChildren(html);
        html.println("</section>");
    }
}
