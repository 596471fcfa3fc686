// Stand-in for the platform's vertical form: its fields over one record, posted back to its action.
package site.diteng.common.my.forms.ui.parts;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.IRecordOwner;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;
import jakarta.servlet.http.HttpServletRequest;
import site.diteng.common.my.forms.ui.UICustomPage;

public class UIFormVertical extends UIComponent implements IRecordOwner {
    private String action = "";
    private String id = "";
    private DataRow record = new DataRow();

    public UIFormVertical(UIComponent owner) {
        super(owner);
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public DataRow getRecord() {
        return record;
    }

    public void setRecord(DataRow record) {
        this.record = record;
    }

    /** Takes the posted values into the record; a post with opera (a save) also clears unticked boxes. */
    public void readAll() {
        UIComponent page = this;
        while (!(page instanceof UICustomPage))
            page = page.getOwner();
        HttpServletRequest request = ((UICustomPage) page).getRequest();
        String opera = request.getParameter("opera");
        boolean submitted = opera != null && !opera.isEmpty();
        for (UIComponent child : getComponents())
            if (child instanceof AbstractField field)
                field.readValue(request, record, submitted);
    }

    @Override
    public void output(HtmlWriter html) {
        html.println("<form id=\"" + HtmlWriter.escape(id) + "\" method=\"post\" action=\"" + HtmlWriter.escape(action)
                + "\">");
        for (UIComponent child : getComponents()) {
            if (child instanceof AbstractField field) {
                html.print("<div class=\"field\">");
                field.outputInput(html, record);
                html.println("</div>");
            }
        }
        html.println("</form>");
    }
}
