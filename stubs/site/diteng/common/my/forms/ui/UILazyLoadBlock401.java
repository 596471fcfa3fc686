// Stand-in for the platform's lazily loading product card: the phone product card whose picture loads when shown.
package site.diteng.common.my.forms.ui;

import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.phone.Block401;

public class UILazyLoadBlock401 extends Block401 {

    public UILazyLoadBlock401(UIComponent owner) {
        super(owner);
        getProduct().setCssProperty("loading", "lazy");
    }
}
