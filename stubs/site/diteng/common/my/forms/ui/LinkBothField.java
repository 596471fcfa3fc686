// Stand-in for the platform's linked-corp name column: the name, marked when the partner has its own linked corp.
package site.diteng.common.my.forms.ui;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.HtmlWriter;
import cn.cerc.db.core.Lang;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;

public class LinkBothField extends AbstractField {
    private final String[] markFields;

    public LinkBothField(UIComponent owner, String name, String nameField, String vineCorpField, String... markFields) {
        super(owner, name, nameField);
        this.markFields = new String[markFields.length + 1];
        this.markFields[0] = vineCorpField;
        System.arraycopy(markFields, 0, this.markFields, 1, markFields.length);
    }

    @Override
    protected String getText(DataRow row) {
        StringBuilder sb = new StringBuilder(HtmlWriter.escape(row.getString(getField())));
        if (!row.getString(markFields[0]).isEmpty())
            sb.append(" <span class=\"linkBoth\" title=\"").append(HtmlWriter.escape(row.getString(markFields[0])))
                    .append("\">").append(Lang.as("互联")).append("</span>");
        for (int i = 1; i < markFields.length; i++)
            if (!row.getString(markFields[i]).isEmpty())
                sb.append(" <small>").append(HtmlWriter.escape(row.getString(markFields[i]))).append("</small>");
        return sb.toString();
    }
}
