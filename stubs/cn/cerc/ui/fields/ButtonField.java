// Stand-in for the framework's button field: a button posting its field name (else its id) with its data as value.
package cn.cerc.ui.fields;

import jakarta.servlet.http.HttpServletRequest;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class ButtonField extends AbstractField {
    private String data;
    private String type = "submit";
    private String onclick;

    public ButtonField(UIComponent owner, String name, String field, String data) {
        super(owner, name, field);
        this.data = data;
    }

    public ButtonField(UIComponent owner, String name, String field) {
        this(owner, name, field, null);
    }

    public String getData() {
        return data;
    }

    public ButtonField setData(String data) {
        this.data = data;
        return this;
    }

    public ButtonField setType(String type) {
        this.type = type;
        return this;
    }

    @Override
    public ButtonField setOnclick(String onclick) {
        this.onclick = onclick;
        return this;
    }

    public ButtonField setCSSClass_phone(String cssClass) {
        if (isPhone())
            setCssClass(cssClass);
        return this;
    }

    @Override
    public ButtonField setName(String name) {
        super.setName(name);
        return this;
    }

    @Override
    public ButtonField setId(String id) {
        super.setId(id);
        return this;
    }

    @Override
    public ButtonField setOwner(UIComponent owner) {
        super.setOwner(owner);
        return this;
    }

    @Override
    public void outputInput(HtmlWriter html, DataRow record) {
        html.print("<button type=\"" + HtmlWriter.escape(type) + "\"");
        // a button made without a field posts under its id
        String name = getField() != null ? getField() : getId();
        if (name != null)
            html.print(" name=\"" + HtmlWriter.escape(name) + "\"");
        if (data != null)
            html.print(" value=\"" + HtmlWriter.escape(data) + "\"");
        if (onclick != null)
            html.print(" onclick=\"" + HtmlWriter.escape(onclick) + "\"");
        outputAttributes(html);
        html.print(">" + getName() + "</button> ");
    }

    @Override
    public void readValue(HttpServletRequest request, DataRow record, boolean submitted) {
    }
}
