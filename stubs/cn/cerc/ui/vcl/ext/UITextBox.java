// Stand-in for the framework's text box: an input element with name, type, placeholder and value.
package cn.cerc.ui.vcl.ext;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class UITextBox extends UIComponent {
    private String name;
    private String type = "text";
    private String placeholder;
    private String value = "";

    public UITextBox(UIComponent owner) {
        super(owner);
    }

    public UITextBox setName(String name) {
        this.name = name;
        return this;
    }

    public UITextBox setType(String type) {
        this.type = type;
        return this;
    }

    public UITextBox setPlaceholder(String placeholder) {
        this.placeholder = placeholder;
        return this;
    }

    public UITextBox setValue(String value) {
        this.value = value == null ? "" : value;
        return this;
    }

    public UITextBox setAutofocus(boolean autofocus) {
        if (autofocus)
            setCssProperty("autofocus", "autofocus");
        return this;
    }

    public UITextBox setRequired(boolean required) {
        if (required)
            setCssProperty("required", "required");
        return this;
    }

    @Override
    public UITextBox setId(String id) {
        super.setId(id);
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        html.print("<input type=\"" + HtmlWriter.escape(type) + "\"");
        if (name != null)
            html.print(" name=\"" + HtmlWriter.escape(name) + "\"");
        if (placeholder != null)
            html.print(" placeholder=\"" + HtmlWriter.escape(placeholder) + "\"");
        html.print(" value=\"" + HtmlWriter.escape(value) + "\"");
        outputAttributes(html);
        html.print(">");
    }
}
