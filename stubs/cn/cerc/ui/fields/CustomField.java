// Stand-in for the framework's custom column: its cell is what createText writes.
package cn.cerc.ui.fields;

import jakarta.servlet.http.HttpServletRequest;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class CustomField extends AbstractField {

    public CustomField(UIComponent owner, String name, int width) {
        super(owner, name, "", width);
    }

    @Override
    protected String getDisplay(DataRow row) {
        return getField().isEmpty() ? "" : row.getString(getField());
    }

    @Override
    public void outputInput(HtmlWriter html, DataRow record) {
        html.print("<label>" + getName() + "</label> " + getText(record));
    }

    @Override
    public void readValue(HttpServletRequest request, DataRow record, boolean submitted) {
    }
}
