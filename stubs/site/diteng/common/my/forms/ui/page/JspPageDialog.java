// Stand-in for the platform's dialog page: laid out and written as the common page.
package site.diteng.common.my.forms.ui.page;

import cn.cerc.mis.core.AbstractForm;
import site.diteng.common.my.forms.ui.UICustomPage;

public class JspPageDialog extends UICustomPage {

    public JspPageDialog(AbstractForm form) {
        super(form);
    }
}
