// Stand-in for the framework's card list: one card per record of its data set (of the current page), made of its blocks.
package cn.cerc.ui.ssr.block;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.grid.MutiPage;
import cn.cerc.ui.mvc.AbstractPage;

public class VuiChunk extends UIComponent {
    private DataSet dataSet = new DataSet();
    private MutiPage pages = new MutiPage();

    public VuiChunk(UIComponent owner) {
        super(owner);
    }

    public VuiChunk dataSet(DataSet dataSet) {
        this.dataSet = dataSet;
        return this;
    }

    DataSet getDataSet() {
        return dataSet;
    }

    public VuiChunk strict(boolean strict) {
        return this;
    }

    public VuiChunk setPage(MutiPage pages) {
        this.pages = pages;
        return this;
    }

    public SsrBlockStyleDefault defaultStyle() {
        return new SsrBlockStyleDefault(dataSet);
    }

    @Override
    public void output(HtmlWriter html) {
        AbstractPage page = findPage();
        pages.init(page == null ? null : page.getRequest(), dataSet.size());
        dataSet.first();
        while (dataSet.fetch()) {
            if (!pages.contains(dataSet.recNo()))
                continue;
            html.println("<div class=\"chunk\">");
            outputChildren(html);
            html.println("</div>");
        }
        pages.output(html);
    }
}
