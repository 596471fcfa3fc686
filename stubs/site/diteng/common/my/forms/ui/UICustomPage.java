// Stand-in for the platform's page: header, toolbar, message, content, footer and scripts, written as one HTML page.
package site.diteng.common.my.forms.ui;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.HtmlWriter;
import cn.cerc.mis.core.AbstractForm;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.grid.DataGrid;
import jakarta.servlet.http.HttpServletRequest;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UIToolbar;

public class UICustomPage extends UIComponent implements IPage {
    private final AbstractForm form;
    private final UIHeader header = new UIHeader(null);
    private final UIComponent content = new UIComponent(this);
    private final UIFooter footer = new UIFooter(null);
    private UIToolbar toolbar;
    private String message = "";
    private final List<String> scriptFiles = new ArrayList<>();
    private final List<Consumer<HtmlWriter>> scriptCodes = new ArrayList<>();

    public UICustomPage(AbstractForm form) {
        super(null);
        this.form = form;
    }

    public HttpServletRequest getRequest() {
        return form.getRequest();
    }

    public UIHeader getHeader() {
        return header;
    }

    public UIToolbar getToolBar(AbstractForm form) {
        if (toolbar == null)
            toolbar = new UIToolbar(null);
        return toolbar;
    }

    public UIComponent getContent() {
        return content;
    }

    public UIFooter getFooter() {
        return footer;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void addScriptFile(String file) {
        scriptFiles.add(file);
    }

    public void addScriptCode(Consumer<HtmlWriter> code) {
        scriptCodes.add(code);
    }

    public DataGrid createGrid(UIComponent owner, DataSet dataSet) {
        return new DataGrid(owner).setDataSet(dataSet);
    }

    /** The request's value of key, kept in the buffer; without one, the buffered value. */
    public String getValue(MemoryBuffer buff, String key) {
        String value = getRequest().getParameter(key);
        if (value == null)
            return buff.getString(key);
        buff.setValue(key, value);
        return value;
    }

    @Override
    public String execute() throws IOException {
        HtmlWriter html = new HtmlWriter();
        html.println("<!DOCTYPE html>");
        html.println("<html><head><meta charset=\"utf-8\">");
        html.println("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">");
        html.println("<title>" + HtmlWriter.escape(header.getPageTitle()) + "</title>");
        html.println("<script src=\"js/common.js\"></script>");
        for (String file : scriptFiles)
            html.println("<script src=\"" + HtmlWriter.escape(file) + "\"></script>");
        html.println("</head><body>");
        header.output(html);
        if (toolbar != null)
            toolbar.output(html);
        if (!message.isEmpty())
            html.println("<p class=\"message\">" + HtmlWriter.escape(message) + "</p>");
        html.println("<main>");
        content.output(html);
        html.println("</main>");
        footer.output(html);
        if (!scriptCodes.isEmpty()) {
            html.println("<script>");
            scriptCodes.forEach(code -> code.accept(html));
            html.println("</script>");
        }
        html.println("</body></html>");
        form.getResponse().setContentType("text/html;charset=UTF-8");
        form.getResponse().getWriter().write(html.toString());
        return null;
    }
}
