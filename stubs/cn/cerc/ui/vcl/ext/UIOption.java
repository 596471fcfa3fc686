// Stand-in for the framework's option list: a select element with its items and the selected key.
package cn.cerc.ui.vcl.ext;

import java.util.LinkedHashMap;
import java.util.Map;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class UIOption extends UIComponent {
    private final Map<String, String> items = new LinkedHashMap<>();
    private String selectedKey = "";

    public UIOption(UIComponent owner) {
        super(owner);
    }

    public UIOption add(String key, String text) {
        items.put(key, text);
        return this;
    }

    public UIOption setSelectedKey(String selectedKey) {
        this.selectedKey = selectedKey;
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        html.print("<select");
        if (getId() != null)
            html.print(" name=\"" + HtmlWriter.escape(getId()) + "\"");
        outputAttributes(html);
        html.print(">");
        for (Map.Entry<String, String> item : items.entrySet())
            html.print("<option value=\"" + HtmlWriter.escape(item.getKey()) + "\""
                    + (item.getKey().equals(selectedKey) ? " selected" : "") + ">" + HtmlWriter.escape(item.getValue())
                    + "</option>");
        html.println("</select>");
    }
}
