// Stand-in for the platform's member column: the member's name (card code kept) linked to its VipInfo page.
package site.diteng.common.crm.forms.ui;

import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.CodeNameField;

public class VipField extends CodeNameField {

    public VipField(UIComponent owner, String name, String codeField, String nameField) {
        super(owner, name, codeField);
        setNameField(nameField);
        createUrl((row, url) -> url.setSite("VipInfo").putParam("code", row.getString(codeField)));
    }
}
