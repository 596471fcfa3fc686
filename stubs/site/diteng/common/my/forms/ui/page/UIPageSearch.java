// Stand-in for the platform's search page: a page with a message and scripts.
package site.diteng.common.my.forms.ui.page;

import java.util.function.Consumer;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.mis.core.AbstractForm;

public abstract class UIPageSearch extends UIPage {

    public UIPageSearch(AbstractForm form) {
        super(form);
    }

    public abstract UIPageSearch setMessage(String message);

    public abstract void addScriptCode(Consumer<HtmlWriter> code);

    public abstract void addScriptFunction(Consumer<HtmlWriter> function);
}
