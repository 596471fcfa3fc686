// Stand-in for the platform's page footer: buttons (links or script calls), a check-all box and an operation area.
package site.diteng.common.my.forms.ui.parts;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.db.core.Lang;
import cn.cerc.ui.core.UIComponent;

public class UIFooter extends UIComponent {
    private final StringBuilder buttons = new StringBuilder();
    private UIComponent operation;
    private String checkAllTargetId;

    public UIFooter(UIComponent owner) {
        super(owner);
    }

    public void addButton(String caption, String url) {
        buttons.append("<a class=\"button\" href=\"").append(HtmlWriter.escape(url)).append("\">")
                .append(HtmlWriter.escape(caption)).append("</a> ");
    }

    /** A box that ticks or clears every check box of this name. */
    public void setCheckAllTargetId(String checkAllTargetId) {
        this.checkAllTargetId = checkAllTargetId;
    }

    public UIComponent getOperation() {
        if (operation == null)
            operation = new UIComponent(null);
        return operation;
    }

    @Override
    public void output(HtmlWriter html) {
        if (buttons.length() == 0 && operation == null && checkAllTargetId == null)
            return;
        beginTag(html, "footer");
        if (checkAllTargetId != null)
            html.print("<label><input type=\"checkbox\" onclick=\"checkAll('" + HtmlWriter.escape(checkAllTargetId)
                    + "', this.checked)\">" + Lang.as("全选") + "</label> ");
        if (operation != null)
            operation.output(html);
        html.println("<section role=\"footerButtons\">" + buttons + "</section></footer>");
    }
}
