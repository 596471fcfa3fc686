// Stand-in for the platform's document column: the document number linked to its page (TFrmTran<type>.modify).
package site.diteng.common.my.forms.ui;

import cn.cerc.db.core.Utils;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;

public class TBLinkField extends AbstractField {

    public TBLinkField(UIComponent owner, String name, String tbNoField) {
        this(owner, name, tbNoField, null);
    }

    public TBLinkField(UIComponent owner, String name, String tbNoField, String itField) {
        super(owner, name, tbNoField);
        createUrl((row, url) -> {
            String tbNo = row.getString(tbNoField);
            if (tbNo.length() < 2)
                return;
            url.setSite(String.format("TFrmTran%s.modify", tbNo.substring(0, 2))).putParam("tbNo", tbNo);
            if (itField != null && !Utils.isEmpty(row.getString(itField)))
                url.putParam("it", row.getString(itField));
        });
    }
}
