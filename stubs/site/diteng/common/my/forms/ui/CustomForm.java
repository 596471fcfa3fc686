// Stand-in for the platform's form base of the pages.
package site.diteng.common.my.forms.ui;

import cn.cerc.mis.core.AbstractForm;

public abstract class CustomForm extends AbstractForm {
}
