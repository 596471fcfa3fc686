// Stand-in for the platform's page base of the forms' pages.
package site.diteng.common.my.forms.ui.page;

import cn.cerc.mis.core.AbstractForm;
import cn.cerc.ui.mvc.AbstractPage;

public abstract class UIPage extends AbstractPage {

    public UIPage(AbstractForm form) {
        super(form);
    }
}
