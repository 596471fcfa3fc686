// Stand-in for the framework's operation column: a link per row, built by createUrl.
package cn.cerc.ui.fields;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Lang;
import cn.cerc.ui.core.UIComponent;

public class OperaField extends AbstractField {

    public OperaField(UIComponent owner) {
        this(owner, Lang.as("操作"), 3);
    }

    public OperaField(UIComponent owner, String name, int width) {
        super(owner, name, "Opera_", width);
        setValue(Lang.as("修改"));
    }

    @Override
    protected String getDisplay(DataRow row) {
        return getValue();
    }
}
