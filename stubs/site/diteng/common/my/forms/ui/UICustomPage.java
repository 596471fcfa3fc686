// Stand-in for the platform's page: header, toolbar, message, content, footer and scripts, written as one HTML page.
package site.diteng.common.my.forms.ui;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.HtmlWriter;
import cn.cerc.mis.core.AbstractForm;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.grid.DataGrid;
import site.diteng.common.my.forms.ui.page.UIPageSearch;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UIToolbar;

public class UICustomPage extends UIPageSearch {
    private final UIHeader header = new UIHeader(this);
    private final UIComponent address = new UIComponent(this);
    private final UIComponent content = new UIComponent(this);
    private final UIFooter footer = new UIFooter(this);
    private UIToolbar toolbar;
    private String message = "";
    private final List<String> cssFiles = new ArrayList<>();
    private final List<String> scriptFiles = new ArrayList<>();
    private final List<Consumer<HtmlWriter>> scriptFunctions = new ArrayList<>();
    private final List<Consumer<HtmlWriter>> scriptCodes = new ArrayList<>();

    public UICustomPage(AbstractForm form) {
        super(form);
    }

    public UIHeader getHeader() {
        return header;
    }

    /** The bar above the content (menus of the page). */
    public UIComponent getAddress() {
        return address;
    }

    public UIToolbar getToolBar() {
        if (toolbar == null)
            toolbar = new UIToolbar(this);
        return toolbar;
    }

    public UIToolbar getToolBar(AbstractForm form) {
        return getToolBar();
    }

    public UIComponent getContent() {
        return content;
    }

    public UIComponent getPageContent() {
        return content;
    }

    /** The page's document: the page itself, whose content is the content area. */
    public UICustomPage getDocument() {
        return this;
    }

    public UIFooter getFooter() {
        return footer;
    }

    @Override
    public UICustomPage setMessage(String message) {
        this.message = message == null ? "" : message;
        return this;
    }

    public void addCssFile(String file) {
        cssFiles.add(file);
    }

    public void addScriptFile(String file) {
        scriptFiles.add(file);
    }

    public void addSummerCssFile(String file) {
        addCssFile(file);
    }

    public void addSummerScriptFile(String file) {
        addScriptFile(file);
    }

    @Override
    public void addScriptFunction(Consumer<HtmlWriter> function) {
        scriptFunctions.add(function);
    }

    @Override
    public void addScriptCode(Consumer<HtmlWriter> code) {
        scriptCodes.add(code);
    }

    /** Adds HTML that the given writer prints at this place of the content. */
    public void appendContent(Consumer<HtmlWriter> writer) {
        new UIComponent(content) {
            @Override
            public void output(HtmlWriter html) {
                writer.accept(html);
            }
        };
    }

    /** Hands a value to the page under a name (a request attribute). */
    public void put(String key, Object value) {
        getRequest().setAttribute(key, value);
    }

    public void add(String key, Object value) {
        put(key, value);
    }

    /** Shows a waiting note while the form of this id is submitted. */
    public void setSearchWaitingId(String formId) {
        addScriptCode(html -> html.println("searchWaiting('" + formId + "');"));
    }

    public UIFormVertical createForm() {
        UIFormVertical form = new UIFormVertical(content);
        form.setId("search");
        return form;
    }

    public UIFormHorizontal createSearch() {
        UIFormHorizontal search = new UIFormHorizontal(content);
        search.setId("search");
        return search;
    }

    public UIFormHorizontal createSearch(MemoryBuffer buff) {
        UIFormHorizontal search = createSearch();
        search.setBuffer(buff);
        return search;
    }

    public DataGrid createGrid(UIComponent owner, DataSet dataSet) {
        return new DataGrid(owner).setDataSet(dataSet);
    }

    @Override
    public String execute() throws IOException {
        if (header.getPageTitle().isEmpty() && getForm() instanceof CustomForm form)
            header.setPageTitle(form.getName());
        HtmlWriter html = new HtmlWriter();
        html.println("<!DOCTYPE html>");
        html.println("<html><head><meta charset=\"utf-8\">");
        html.println("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">");
        html.println("<title>" + HtmlWriter.escape(header.getPageTitle()) + "</title>");
        for (String file : cssFiles)
            html.println("<link rel=\"stylesheet\" href=\"" + HtmlWriter.escape(file) + "\">");
        html.println("<script src=\"js/common.js\"></script>");
        for (String file : scriptFiles)
            html.println("<script src=\"" + HtmlWriter.escape(file) + "\"></script>");
        html.println("</head><body>");
        header.output(html);
        address.output(html);
        if (toolbar != null)
            toolbar.output(html);
        html.println("<div class=\"message\" id=\"message\">" + message + "</div>");
        html.println("<main>");
        content.output(html);
        html.println("</main>");
        footer.output(html);
        if (!scriptFunctions.isEmpty() || !scriptCodes.isEmpty()) {
            html.println("<script>");
            scriptFunctions.forEach(function -> function.accept(html));
            scriptCodes.forEach(code -> code.accept(html));
            html.println("</script>");
        }
        html.println("</body></html>");
        getForm().getResponse().setContentType("text/html;charset=UTF-8");
        getForm().getResponse().getWriter().write(html.toString());
        return null;
    }
}
