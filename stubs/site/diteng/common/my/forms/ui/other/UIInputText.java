// Stand-in for the platform's plain text input.
package site.diteng.common.my.forms.ui.other;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class UIInputText extends UIComponent {
    private String value = "";
    private String style;

    public UIInputText() {
        super(null);
    }

    public UIInputText setValue(String value) {
        this.value = value;
        return this;
    }

    public UIInputText setStyle(String style) {
        this.style = style;
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        html.print("<input type=\"text\" value=\"" + HtmlWriter.escape(value) + "\""
                + (style == null ? "" : " style=\"" + HtmlWriter.escape(style) + "\"") + ">");
    }
}
