// Stand-in for the framework's data grid: a table with a column per field and a row per record of its data set.
package cn.cerc.ui.grid;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;

public class DataGrid extends UIComponent {
    private DataSet dataSet = new DataSet();

    public DataGrid(UIComponent owner) {
        super(owner);
    }

    public DataGrid setDataSet(DataSet dataSet) {
        this.dataSet = dataSet;
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        html.print("<table class=\"dbgrid\"><tr>");
        for (UIComponent child : getComponents())
            if (child instanceof AbstractField field)
                html.print("<th>" + HtmlWriter.escape(field.getName()) + "</th>");
        html.println("</tr>");
        dataSet.first();
        while (dataSet.fetch()) {
            html.print("<tr>");
            for (UIComponent child : getComponents())
                if (child instanceof AbstractField field)
                    html.print("<td>" + field.getCell(dataSet) + "</td>");
            html.println("</tr>");
        }
        html.println("</table>");
    }
}
