// Stand-in for the platform's vertical form: its fields over one record, one per line, posted back to its action.
package site.diteng.common.my.forms.ui.parts;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;

public class UIFormVertical extends UIRecordForm {

    public UIFormVertical(UIComponent owner) {
        super(owner);
    }

    /** Takes the posted values into the record; a post with opera (a save) gives back its value. */
    public String readAll() {
        String opera = getRequest().getParameter("opera");
        readFields(this, getRequest(), opera != null && !opera.isEmpty());
        return opera;
    }

    @Override
    protected void outputChildren(HtmlWriter html) {
        for (UIComponent child : getComponents()) {
            if (!child.isVisible())
                continue;
            if (child instanceof AbstractField field && !field.isHidden()) {
                html.print("<div class=\"field\">");
                child.output(html);
                html.println("</div>");
            } else
                child.output(html);
        }
    }
}
