// Stand-in for the framework's phone block 114: a caption with a labelled check box.
package cn.cerc.ui.phone;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.vcl.UILabel;
import cn.cerc.ui.vcl.UISpan;
import cn.cerc.ui.vcl.ext.UICheckBox;

public class Block114 extends UIComponent {
    private final UISpan label = new UISpan();
    private final UICheckBox checkBox = new UICheckBox(null);
    private final UILabel labelBox = new UILabel(null);

    public Block114(UIComponent owner) {
        super(owner);
    }

    public UISpan getLabel() {
        return label;
    }

    public UICheckBox getCheckBox() {
        return checkBox;
    }

    public UILabel getLabelBox() {
        return labelBox;
    }

    @Override
    public void output(HtmlWriter html) {
        html.print("<div class=\"block114\">");
        label.output(html);
        html.print(" ");
        checkBox.output(html);
        labelBox.output(html);
        html.println("</div>");
    }
}
