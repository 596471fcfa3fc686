// Stand-in for the platform's customer column: the customer's name linked to its CusInfo page.
package site.diteng.common.crm.forms.ui;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;

public class CusField extends AbstractField {
    private final String nameField;

    public CusField(UIComponent owner, String name, String codeField, String nameField) {
        super(owner, name, codeField);
        this.nameField = nameField;
    }

    @Override
    protected String getText(DataRow row) {
        String url = new UrlRecord().setSite("CusInfo").putParam("code", row.getString(getField())).getUrl();
        return "<a href=\"" + HtmlWriter.escape(url) + "\">" + HtmlWriter.escape(row.getString(nameField)) + "</a>";
    }
}
