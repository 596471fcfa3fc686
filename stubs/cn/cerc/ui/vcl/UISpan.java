// Stand-in for the framework's span: a span element with its text (format and arguments) and children.
package cn.cerc.ui.vcl;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class UISpan extends UIComponent {
    private String text = "";
    private String url;

    public UISpan() {
        super(null);
    }

    public UISpan(UIComponent owner) {
        super(owner);
    }

    public UISpan setText(String text) {
        this.text = text == null ? "" : text;
        return this;
    }

    public UISpan setText(String format, Object... args) {
        return setText(String.format(format, args));
    }

    public String getText() {
        return text;
    }

    /** Makes the text a link to url. */
    public UISpan setUrl(String url) {
        this.url = url;
        return this;
    }

    public UISpan setRole(String role) {
        setCssProperty("role", role);
        return this;
    }

    public UISpan setOnclick(String onclick) {
        setCssProperty("onclick", onclick);
        return this;
    }

    @Override
    public UISpan setCssClass(String cssClass) {
        super.setCssClass(cssClass);
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        beginTag(html, "span");
        html.print(url == null ? text : "<a href=\"" + HtmlWriter.escape(url) + "\">" + text + "</a>");
        outputChildren(html);
        html.print("</span>");
    }
}
