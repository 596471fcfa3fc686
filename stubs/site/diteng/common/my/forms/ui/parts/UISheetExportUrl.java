// Stand-in for the platform's export sheet: the links that export the page's data.
package site.diteng.common.my.forms.ui.parts;

import cn.cerc.db.core.Lang;
import cn.cerc.ui.core.UIComponent;

public class UISheetExportUrl extends UISheetUrl {

    public UISheetExportUrl(UIComponent owner) {
        super(owner);
        setCaption(Lang.as("数据导出"));
    }
}
