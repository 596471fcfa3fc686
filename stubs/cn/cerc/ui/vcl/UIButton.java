// Stand-in for the framework's button: a submit button posting its name and value.
package cn.cerc.ui.vcl;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class UIButton extends UIComponent {
    private String text = "";
    private String name;
    private String value;

    public UIButton(UIComponent owner) {
        super(owner);
    }

    public UIButton setText(String text) {
        this.text = text == null ? "" : text;
        return this;
    }

    public UIButton setName(String name) {
        this.name = name;
        return this;
    }

    public UIButton setValue(String value) {
        this.value = value;
        return this;
    }

    public UIButton setOnclick(String onclick) {
        setCssProperty("onclick", onclick);
        return this;
    }

    public UIButton setRole(String role) {
        setCssProperty("role", role);
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        html.print("<button");
        if (name != null)
            html.print(" name=\"" + HtmlWriter.escape(name) + "\"");
        if (value != null)
            html.print(" value=\"" + HtmlWriter.escape(value) + "\"");
        outputAttributes(html);
        html.print(">" + text + "</button>");
    }
}
