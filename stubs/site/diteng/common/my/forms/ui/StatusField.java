// Stand-in for the platform's document status choice of a search form: all, draft, in force, void.
package site.diteng.common.my.forms.ui;

import cn.cerc.db.core.Lang;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.OptionField;

public class StatusField extends OptionField {

    public StatusField(UIComponent owner, String field) {
        super(owner, Lang.as("单据状态"), field);
        put("", Lang.as("全部"));
        put("0", Lang.as("草稿"));
        put("1", Lang.as("已生效"));
        put("-1", Lang.as("已作废"));
    }
}
