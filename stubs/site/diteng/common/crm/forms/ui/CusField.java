// Stand-in for the platform's customer column: the customer's name (code kept) linked to its CusInfo page.
package site.diteng.common.crm.forms.ui;

import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.CodeNameField;

public class CusField extends CodeNameField {

    public CusField(UIComponent owner, String name, String codeField, String nameField) {
        super(owner, name, codeField);
        setNameField(nameField);
        createUrl((row, url) -> url.setSite("CusInfo").putParam("code", row.getString(codeField)));
    }
}
