// Stand-in for the framework's form element: posts its hidden values and its children's inputs to its action.
package cn.cerc.ui.vcl;

import java.util.LinkedHashMap;
import java.util.Map;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class UIForm extends UIComponent {
    private String action;
    private String enctype;
    private final Map<String, String> hiddens = new LinkedHashMap<>();

    public UIForm(UIComponent owner) {
        super(owner);
    }

    public UIForm setAction(String action) {
        this.action = action;
        return this;
    }

    public UIForm setEnctype(String enctype) {
        this.enctype = enctype;
        return this;
    }

    public UIForm addHidden(String name, String value) {
        hiddens.put(name, value);
        return this;
    }

    /** The hidden values the form posts. */
    public Map<String, String> getItems() {
        return hiddens;
    }

    @Override
    public UIForm setId(String id) {
        super.setId(id);
        return this;
    }

    @Override
    public UIForm setCssClass(String cssClass) {
        super.setCssClass(cssClass);
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        html.print("<form method=\"post\"");
        if (action != null)
            html.print(" action=\"" + HtmlWriter.escape(action) + "\"");
        if (enctype != null)
            html.print(" enctype=\"" + HtmlWriter.escape(enctype) + "\"");
        outputAttributes(html);
        html.println(">");
        for (Map.Entry<String, String> item : hiddens.entrySet())
            html.println("<input type=\"hidden\" name=\"" + HtmlWriter.escape(item.getKey()) + "\" id=\""
                    + HtmlWriter.escape(item.getKey()) + "\" value=\"" + HtmlWriter.escape(item.getValue()) + "\">");
        outputChildren(html);
        html.println("</form>");
    }
}
