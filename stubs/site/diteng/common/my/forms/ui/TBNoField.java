// Stand-in for the platform's document number column: the number marked with its status (a css class per status).
package site.diteng.common.my.forms.ui;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;

public class TBNoField extends AbstractField {
    private final String statusField;

    public TBNoField(UIComponent owner, String name, String tbNoField, String statusField) {
        super(owner, name, tbNoField);
        this.statusField = statusField;
    }

    @Override
    protected String getText(DataRow row) {
        return "<span class=\"status" + HtmlWriter.escape(row.getString(statusField)) + "\">"
                + HtmlWriter.escape(row.getString(getField())) + "</span>";
    }
}
