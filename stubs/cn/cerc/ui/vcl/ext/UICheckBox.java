// Stand-in for the framework's check box: a checkbox input with name, value, role and checked state.
package cn.cerc.ui.vcl.ext;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class UICheckBox extends UIComponent {
    private String name;
    private String value = "";
    private boolean checked;

    public UICheckBox(UIComponent owner) {
        super(owner);
    }

    public UICheckBox setName(String name) {
        this.name = name;
        return this;
    }

    public UICheckBox setValue(String value) {
        this.value = value == null ? "" : value;
        return this;
    }

    public UICheckBox setChecked(boolean checked) {
        this.checked = checked;
        return this;
    }

    public UICheckBox setRole(String role) {
        setCssProperty("role", role);
        return this;
    }

    @Override
    public UICheckBox setId(String id) {
        super.setId(id);
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        html.print("<input type=\"checkbox\"");
        if (name != null)
            html.print(" name=\"" + HtmlWriter.escape(name) + "\"");
        html.print(" value=\"" + HtmlWriter.escape(value) + "\"" + (checked ? " checked" : ""));
        outputAttributes(html);
        html.print(">");
    }
}
