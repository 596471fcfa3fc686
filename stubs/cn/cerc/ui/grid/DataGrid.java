// Stand-in for the framework's data grid: a table with a column per field and a row per record; on a phone, cards.
package cn.cerc.ui.grid;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.IRecordOwner;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.mvc.AbstractPage;

public class DataGrid extends UIComponent implements IRecordOwner {
    private DataSet dataSet = new DataSet();
    private final List<AbstractGridLine> lines = new ArrayList<>();
    private final List<PhoneLine> phoneLines = new ArrayList<>();
    private MutiPage pages = new MutiPage();
    private Consumer<AbstractGridLine> beforeOutput;

    public DataGrid(UIComponent owner) {
        super(owner);
        lines.add(new AbstractGridLine(this) {
            @Override
            public List<AbstractField> getFields() {
                List<AbstractField> items = new ArrayList<>();
                for (UIComponent child : DataGrid.this.getComponents())
                    if (child instanceof AbstractField field)
                        items.add(field);
                return items;
            }
        });
    }

    public DataGrid setDataSet(DataSet dataSet) {
        this.dataSet = dataSet;
        return this;
    }

    public DataSet getDataSet() {
        return dataSet;
    }

    @Override
    public DataRow getRecord() {
        return dataSet.current();
    }

    public MutiPage getPages() {
        return pages;
    }

    public DataGrid setPage(MutiPage pages) {
        this.pages = pages;
        return this;
    }

    public AbstractGridLine getMasterLine() {
        return lines.get(0);
    }

    /** The line of that index (0 is the master line); a new line below the master line is made on demand. */
    public AbstractGridLine getLine(int index) {
        while (lines.size() <= index)
            lines.add(new AbstractGridLine(this) {
            });
        return lines.get(index);
    }

    /** A line of the phone layout. */
    public PhoneLine addLine() {
        PhoneLine line = new PhoneLine(this);
        phoneLines.add(line);
        return line;
    }

    public DataGrid setBeforeOutput(Consumer<AbstractGridLine> beforeOutput) {
        this.beforeOutput = beforeOutput;
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        AbstractPage page = findPage();
        pages.init(page == null ? null : page.getRequest(), dataSet.size());
        if (isPhone() && !phoneLines.isEmpty())
            outputPhone(html);
        else
            outputTable(html);
        pages.output(html);
    }

    private void outputTable(HtmlWriter html) {
        List<AbstractField> master = visible(getMasterLine().getFields());
        html.print("<table" + (getCssClass() == null ? " class=\"dbgrid\"" : ""));
        outputAttributes(html);
        html.print(">");
        html.print("<tr>");
        for (AbstractField field : master)
            html.print("<th>" + field.getTitle() + "</th>");
        html.println("</tr>");
        dataSet.first();
        while (dataSet.fetch()) {
            if (!pages.contains(dataSet.recNo()))
                continue;
            html.print("<tr id=\"tr" + dataSet.recNo() + "\">");
            for (AbstractField field : master)
                outputCell(html, field, 1);
            html.println("</tr>");
            for (int i = 1; i < lines.size(); i++) {
                AbstractGridLine line = lines.get(i);
                line.setVisible(true);
                if (beforeOutput != null)
                    beforeOutput.accept(line);
                if (!line.isVisible())
                    continue;
                html.print("<tr>");
                List<AbstractField> fields = line.getFields();
                for (int j = 0; j < fields.size(); j++)
                    outputCell(html, fields.get(j), line.getCell(j).getColSpan());
                html.println("</tr>");
            }
        }
        html.println("</table>");
    }

    private void outputCell(HtmlWriter html, AbstractField field, int colSpan) {
        html.print("<td" + (colSpan > 1 ? " colspan=\"" + colSpan + "\"" : "")
                + (field.getAlign() != null ? " align=\"" + HtmlWriter.escape(field.getAlign()) + "\"" : "") + ">");
        if (field.getOwner() != this && !field.getTitle().isEmpty())
            html.print(field.getTitle() + ": ");
        html.print(field.getCell(dataSet) + "</td>");
    }

    private void outputPhone(HtmlWriter html) {
        html.print("<div" + (getCssClass() == null ? " class=\"dbgrid\"" : ""));
        outputAttributes(html);
        html.print(">");
        dataSet.first();
        while (dataSet.fetch()) {
            if (!pages.contains(dataSet.recNo()))
                continue;
            html.println("<div class=\"record\" id=\"tr" + dataSet.recNo() + "\">");
            for (PhoneLine line : phoneLines) {
                List<AbstractField> fields = visible(line.getFields());
                if (line.isTable()) {
                    html.print("<table><tr>");
                    for (AbstractField field : fields)
                        html.print("<td>" + (field.getTitle().isEmpty() ? "" : field.getTitle() + ": ")
                                + field.getCell(dataSet) + "</td>");
                    html.println("</tr></table>");
                } else {
                    html.print("<div>");
                    for (AbstractField field : fields)
                        html.print("<span>" + field.getCell(dataSet) + "</span> ");
                    html.println("</div>");
                }
            }
            html.println("</div>");
        }
        html.println("</div>");
    }

    private static List<AbstractField> visible(List<AbstractField> fields) {
        List<AbstractField> result = new ArrayList<>();
        for (AbstractField field : fields)
            if (!field.isHidden())
                result.add(field);
        return result;
    }
}
