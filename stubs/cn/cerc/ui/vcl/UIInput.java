// Stand-in for the framework's input element: name, value, type and checked state.
package cn.cerc.ui.vcl;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class UIInput extends UIComponent {
    private String name;
    private String value = "";
    private String inputType = "text";
    private boolean checked;

    public UIInput(UIComponent owner) {
        super(owner);
    }

    public UIInput setName(String name) {
        this.name = name;
        return this;
    }

    public UIInput setValue(String value) {
        this.value = value == null ? "" : value;
        return this;
    }

    public UIInput setInputType(String inputType) {
        this.inputType = inputType;
        return this;
    }

    public UIInput setChecked(boolean checked) {
        this.checked = checked;
        return this;
    }

    @Override
    public UIInput setId(String id) {
        super.setId(id);
        return this;
    }

    @Override
    public UIInput setCssClass(String cssClass) {
        super.setCssClass(cssClass);
        return this;
    }

    @Override
    public UIInput setCssProperty(String key, Object value) {
        super.setCssProperty(key, value);
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        html.print("<input type=\"" + HtmlWriter.escape(inputType) + "\"");
        if (name != null)
            html.print(" name=\"" + HtmlWriter.escape(name) + "\"");
        html.print(" value=\"" + HtmlWriter.escape(value) + "\"" + (checked ? " checked" : ""));
        outputAttributes(html);
        html.print(">");
    }
}
