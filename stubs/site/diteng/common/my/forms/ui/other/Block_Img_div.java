// Stand-in for the platform's picture card: an image over lines of HTML, the whole card clickable.
package site.diteng.common.my.forms.ui.other;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.vcl.UIImage;

public class Block_Img_div extends UIComponent {
    private final UIImage image = new UIImage();
    private final List<String> lines = new ArrayList<>();
    private String divOnClick;

    public Block_Img_div(UIComponent owner) {
        super(owner);
    }

    public UIImage getImage() {
        return image;
    }

    public void addBlock(String line) {
        lines.add(line);
    }

    public void setDivOnClick(String divOnClick) {
        this.divOnClick = divOnClick;
    }

    @Override
    public void output(HtmlWriter html) {
        html.print("<div class=\"imgDiv" + (getCssClass() == null ? "" : " " + HtmlWriter.escape(getCssClass())) + "\""
                + (divOnClick == null ? "" : " onclick=\"" + HtmlWriter.escape(divOnClick) + "\"") + ">");
        image.output(html);
        for (String line : lines)
            html.print("<div>" + line + "</div>");
        html.println("</div>");
    }
}
