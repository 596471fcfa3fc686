// Stand-in for the platform's enum option column: the framework's option field, filled from an enum's constants.
package site.diteng.common.my.forms.ui;

import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.OptionField;

public class MyOptionField extends OptionField {

    public MyOptionField(UIComponent owner, String name, String field, int width) {
        super(owner, name, field, width);
    }
}
