// Stand-in for the framework's page base: the root of a page tree, tied to its form and request.
package cn.cerc.ui.mvc;

import jakarta.servlet.http.HttpServletRequest;

import cn.cerc.mis.core.AbstractForm;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.ui.core.UIComponent;

public abstract class AbstractPage extends UIComponent implements IPage {
    private final AbstractForm form;

    public AbstractPage(AbstractForm form) {
        super(null);
        this.form = form;
    }

    public AbstractForm getForm() {
        return form;
    }

    public HttpServletRequest getRequest() {
        return form.getRequest();
    }

    @Override
    public boolean isPhone() {
        return form.isPhone();
    }

    /** The request's value of key, kept in the buffer; without one, the buffered value. */
    public String getValue(MemoryBuffer buff, String key) {
        String value = getRequest().getParameter(key);
        if (value == null)
            return buff.getString(key);
        buff.setValue(key, value);
        return value;
    }
}
