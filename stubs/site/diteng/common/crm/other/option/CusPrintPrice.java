// Stand-in for a platform customer option: whether the customer's delivery notes print unit prices (value_ 1 yes / 0 no, default 1).
package site.diteng.common.crm.other.option;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.ui.fields.OptionField;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;

@Component
public class CusPrintPrice implements ICusOption {

    @Override
    public String getTitle() {
        return Lang.as("出货单打印单价");
    }

    @Override
    public String getObjDefault(IHandle handle) {
        return "1";
    }

    @Override
    public String getFieldName(String value) {
        return "1".equals(value) ? Lang.as("是") : Lang.as("否");
    }

    @Override
    public void setField(UIFormVertical form) {
        new OptionField(form, getTitle(), "value_").put("1", Lang.as("是")).put("0", Lang.as("否"));
    }
}
