// Stand-in for the platform's object option: one option a customer or supplier can carry, its field on the option page and its default.
package site.diteng.common.crm.other.option;

import cn.cerc.db.core.IHandle;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;

public interface IObjOption {

    /** The option code stored in code_: the class's simple name. */
    default String getKey() {
        return getClass().getSimpleName();
    }

    String getTitle();

    String getObjDefault(IHandle handle);

    /** The text shown for a stored value. */
    String getFieldName(String value);

    /** Adds the input field for value_ to the form. */
    void setField(UIFormVertical form);
}
