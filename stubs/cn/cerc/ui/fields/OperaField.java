// Stand-in for the framework's operation column: a link per row, built by createUrl.
package cn.cerc.ui.fields;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Lang;
import cn.cerc.ui.core.UIComponent;

public class OperaField extends AbstractField {

    public OperaField(UIComponent owner) {
        super(owner, Lang.as("操作"), "Opera_");
    }

    @Override
    protected String getText(DataRow row) {
        return Lang.as("修改");
    }
}
