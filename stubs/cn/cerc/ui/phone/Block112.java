// Stand-in for the framework's phone block 112: a caption on the left, its value on the right.
package cn.cerc.ui.phone;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class Block112 extends UIComponent {
    private String leftText = "";
    private String rightText = "";

    public Block112(UIComponent owner) {
        super(owner);
    }

    public Block112 setLeftText(String leftText) {
        this.leftText = leftText;
        return this;
    }

    public Block112 setRightText(String rightText) {
        this.rightText = rightText;
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        html.println("<div class=\"block112\"><span>" + leftText + "</span> <span>" + rightText + "</span></div>");
    }
}
