// Stand-in for the platform's product column: the row's description and specification (Desc_, Spec_).
package site.diteng.common.pdm.forms.ui;

import cn.cerc.db.core.DataRow;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;

public class DescSpecField extends AbstractField {

    public DescSpecField(UIComponent owner, String name, String partCodeField) {
        super(owner, name, partCodeField);
    }

    @Override
    protected String getDisplay(DataRow row) {
        String spec = row.getString("Spec_");
        return row.getString("Desc_") + (spec.isEmpty() ? "" : "，" + spec);
    }
}
