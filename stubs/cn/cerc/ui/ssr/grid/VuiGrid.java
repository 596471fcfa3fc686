// Stand-in for the framework's server-rendered grid: a table of its columns (in columns() order), a row per record of the page.
package cn.cerc.ui.ssr.grid;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.HtmlWriter;
import cn.cerc.db.core.IHandle;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.grid.MutiPage;
import cn.cerc.ui.mvc.AbstractPage;
import cn.cerc.ui.ssr.base.SsrBlock;

public class VuiGrid extends UIComponent {
    private final List<VuiGridColumn> blocks = new ArrayList<>();
    private final List<SsrBlock> template = new ArrayList<>();
    private List<String> columns;
    private DataSet dataSet = new DataSet();
    private MutiPage pages = new MutiPage();

    public VuiGrid(UIComponent owner) {
        super(owner);
    }

    public VuiGrid dataSet(DataSet dataSet) {
        this.dataSet = dataSet;
        return this;
    }

    public DataSet dataSet() {
        return dataSet;
    }

    public VuiGrid setPage(MutiPage pages) {
        this.pages = pages;
        return this;
    }

    public VuiGrid templateId(String templateId) {
        return this;
    }

    public SsrGridStyleDefault defaultStyle() {
        return new SsrGridStyleDefault();
    }

    public VuiGridColumn addBlock(VuiGridColumn column) {
        blocks.add(column);
        return column;
    }

    /** The template sections of this grid (none: it draws a plain table). */
    public List<SsrBlock> template() {
        return template;
    }

    public void loadConfig(IHandle handle) {
    }

    /** The titles of the shown columns, in the order they are drawn. */
    public List<String> columns() {
        if (columns == null) {
            columns = new ArrayList<>();
            for (VuiGridColumn block : blocks)
                if (block.shown())
                    columns.add(block.title());
        }
        return columns;
    }

    @Override
    public void output(HtmlWriter html) {
        List<VuiGridColumn> shown = new ArrayList<>();
        for (String title : columns())
            blocks.stream().filter(item -> item.title().equals(title)).findFirst().ifPresent(shown::add);
        AbstractPage page = findPage();
        pages.init(page == null ? null : page.getRequest(), dataSet.size());
        html.print("<table class=\"dbgrid\"><tr>");
        for (VuiGridColumn column : shown) {
            column.dataSet(dataSet);
            html.print("<th>" + HtmlWriter.escape(column.title()) + "</th>");
        }
        html.println("</tr>");
        dataSet.first();
        while (dataSet.fetch()) {
            if (!pages.contains(dataSet.recNo()))
                continue;
            html.print("<tr id=\"tr" + dataSet.recNo() + "\">");
            for (VuiGridColumn column : shown)
                html.print("<td>" + column.cell() + "</td>");
            html.println("</tr>");
        }
        html.println("</table>");
        pages.output(html);
    }
}
