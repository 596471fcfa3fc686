// Stand-in for the platform's search box page: its parts written as an HTML fragment for the search box.
package site.diteng.common.my.forms.ui;

import java.io.IOException;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.mis.core.AbstractForm;
import cn.cerc.ui.mvc.AbstractPage;

public class SearchPage extends AbstractPage {

    public SearchPage(AbstractForm form) {
        super(form);
    }

    @Override
    public String execute() throws IOException {
        HtmlWriter html = new HtmlWriter();
        output(html);
        getForm().getResponse().setContentType("text/html;charset=UTF-8");
        getForm().getResponse().getWriter().write(html.toString());
        return null;
    }
}
