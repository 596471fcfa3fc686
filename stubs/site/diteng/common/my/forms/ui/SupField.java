// Stand-in for the platform's supplier field: the supplier's name with its code kept.
package site.diteng.common.my.forms.ui;

import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.CodeNameField;

public class SupField extends CodeNameField {

    public SupField(UIComponent owner, String name, String codeField, String nameField) {
        super(owner, name, codeField);
        setNameField(nameField);
    }
}
