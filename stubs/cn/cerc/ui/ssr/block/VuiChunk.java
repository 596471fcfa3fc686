// Stand-in for the framework's card list: one card per record of its data set, made of its blocks.
package cn.cerc.ui.ssr.block;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class VuiChunk extends UIComponent {
    private DataSet dataSet = new DataSet();

    public VuiChunk(UIComponent owner) {
        super(owner);
    }

    public VuiChunk dataSet(DataSet dataSet) {
        this.dataSet = dataSet;
        return this;
    }

    public VuiChunk strict(boolean strict) {
        return this;
    }

    public SsrBlockStyleDefault defaultStyle() {
        return new SsrBlockStyleDefault(dataSet);
    }

    @Override
    public void output(HtmlWriter html) {
        dataSet.first();
        while (dataSet.fetch()) {
            html.println("<div class=\"chunk\">");
            super.output(html);
            html.println("</div>");
        }
    }
}
