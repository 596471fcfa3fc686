// Stand-in for the platform's form base of the pages: the signed-in user's form, with its name and rights.
package site.diteng.common.my.forms.ui;

import cn.cerc.mis.core.AbstractForm;
import cn.cerc.mis.security.Webform;

public abstract class CustomForm extends AbstractForm {
    private String name;

    /** The form's caption: the one set, else its menu name. */
    public String getName() {
        if (name != null)
            return name;
        Webform webform = getClass().getAnnotation(Webform.class);
        return webform != null ? webform.name() : "";
    }

    public void setName(String name) {
        this.name = name;
    }

    /** The sign-in stand-in's user holds every right, as the corp's administrator. */
    public boolean isSuperUser() {
        return true;
    }

    public String _call(String funcId) throws Exception {
        return callDefault(funcId);
    }
}
