// Stand-in for the platform's product category column: the row's categories Class1_->Class2_->Class3_.
package site.diteng.common.pdm.forms.ui;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.DataRow;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;

public class PartClassField extends AbstractField {

    public PartClassField(UIComponent owner, String name, String field) {
        super(owner, name, field);
    }

    @Override
    protected String getDisplay(DataRow row) {
        List<String> items = new ArrayList<>();
        for (String field : new String[] { "Class1_", "Class2_", "Class3_" })
            if (!row.getString(field).isEmpty())
                items.add(row.getString(field));
        return String.join("->", items);
    }
}
