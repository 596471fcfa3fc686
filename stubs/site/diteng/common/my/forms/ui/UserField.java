// Stand-in for the platform's user column: the user's name (code kept) linked to its UserInfo page.
package site.diteng.common.my.forms.ui;

import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.CodeNameField;

public class UserField extends CodeNameField {

    public UserField(UIComponent owner, String name, String codeField, String nameField) {
        super(owner, name, codeField);
        setNameField(nameField);
        createUrl((row, url) -> url.setSite("UserInfo").putParam("code", row.getString(codeField)));
    }
}
