// Stand-in for the framework's total line: a caption and its number in bold.
package cn.cerc.ui.other;

import java.math.BigDecimal;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class StrongItem extends UIComponent {
    private String name = "";
    private double value;

    public StrongItem(UIComponent owner) {
        super(owner);
    }

    public StrongItem setName(String name) {
        this.name = name;
        return this;
    }

    public StrongItem setValue(double value) {
        this.value = value;
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        String text = BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
        html.println("<div>" + HtmlWriter.escape(name) + ": <strong>" + text + "</strong></div>");
    }
}
