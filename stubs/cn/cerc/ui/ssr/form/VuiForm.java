// Stand-in for the framework's search form: blocks over one data row, filled from the request or the user's buffer.
package cn.cerc.ui.ssr.form;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.HtmlWriter;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.ui.core.UIComponent;
import jakarta.servlet.http.HttpServletRequest;

public class VuiForm extends UIComponent {
    private final List<VuiFormBlock> blocks = new ArrayList<>();
    private MemoryBuffer buffer;
    private String action = "";
    private DataRow dataRow = new DataRow();
    private String submitName = "submit";
    private String submitValue = "search";

    public VuiForm(UIComponent owner) {
        super(owner);
    }

    public VuiForm buffer(MemoryBuffer buffer) {
        this.buffer = buffer;
        return this;
    }

    public VuiForm action(String action) {
        this.action = action;
        return this;
    }

    public VuiForm dataRow(DataRow dataRow) {
        this.dataRow = dataRow;
        return this;
    }

    public DataRow dataRow() {
        return dataRow;
    }

    public VuiForm strict(boolean strict) {
        return this;
    }

    public VuiForm templateId(String templateId) {
        return this;
    }

    public void loadConfig(IHandle handle) {
    }

    public SsrFormStyleDefault defaultStyle() {
        return new SsrFormStyleDefault();
    }

    public VuiFormBlock addBlock(VuiFormBlock block) {
        blocks.add(block);
        return block;
    }

    /** Each field takes the posted value (kept in the buffer), else the buffered one, else keeps its default. */
    public void readAll(HttpServletRequest request, String submitName, String submitValue) {
        this.submitName = submitName;
        this.submitValue = submitValue;
        for (VuiFormBlock block : blocks) {
            for (String field : block.fields()) {
                String value = request.getParameter(field);
                if (value != null) {
                    dataRow.setValue(field, value);
                    if (buffer != null)
                        buffer.setValue(field, value);
                } else if (buffer != null && !buffer.getString(field).isEmpty()) {
                    dataRow.setValue(field, buffer.getString(field));
                }
            }
        }
    }

    @Override
    public void output(HtmlWriter html) {
        html.println("<form class=\"search\" method=\"post\" action=\"" + HtmlWriter.escape(action) + "\">");
        for (VuiFormBlock block : blocks)
            if (!block.hidden())
                block.output(html, dataRow, submitName, submitValue);
        if (blocks.stream().anyMatch(VuiFormBlock::hidden)) {
            html.println("<details><summary>" + Lang.as("更多条件") + "</summary>");
            for (VuiFormBlock block : blocks)
                if (block.hidden())
                    block.output(html, dataRow, submitName, submitValue);
            html.println("</details>");
        }
        html.println("</form>");
    }
}
