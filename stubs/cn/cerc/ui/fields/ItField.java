// Stand-in for the framework's row number column.
package cn.cerc.ui.fields;

import cn.cerc.db.core.DataSet;
import cn.cerc.ui.core.UIComponent;

public class ItField extends AbstractField {

    public ItField(UIComponent owner) {
        super(owner, "序", "It_", 2);
    }

    @Override
    public String getCell(DataSet dataSet) {
        return String.valueOf(dataSet.recNo());
    }
}
