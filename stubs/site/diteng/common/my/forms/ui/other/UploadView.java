// Stand-in for the platform's upload form: a search form posted as multipart, with an optional tip.
package site.diteng.common.my.forms.ui.other;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;

public class UploadView extends UIFormHorizontal {
    private String tips;

    public UploadView(UIComponent owner) {
        super(owner);
        setEnctype("multipart/form-data");
    }

    public void setTips(String tips) {
        this.tips = tips;
    }

    @Override
    public void output(HtmlWriter html) {
        super.output(html);
        if (tips != null)
            html.println("<p class=\"tips\">" + HtmlWriter.escape(tips) + "</p>");
    }
}
