// Stand-in for the framework's UI component: a node of the page tree that outputs its children as HTML.
package cn.cerc.ui.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.mvc.AbstractPage;

public class UIComponent {
    private UIComponent owner;
    private final List<UIComponent> components = new ArrayList<>();
    private final Map<String, Object> properties = new LinkedHashMap<>();
    private String id;
    private String cssClass;
    private String cssStyle;
    private boolean visible = true;

    public UIComponent(UIComponent owner) {
        setOwner(owner);
    }

    public UIComponent getOwner() {
        return owner;
    }

    public UIComponent setOwner(UIComponent owner) {
        if (this.owner != null)
            this.owner.components.remove(this);
        this.owner = owner;
        if (owner != null)
            owner.components.add(this);
        return this;
    }

    public UIComponent addComponent(UIComponent child) {
        child.setOwner(this);
        return this;
    }

    /** Takes the child (if any) out of this component. */
    public void remove(UIComponent child) {
        if (child != null && components.remove(child))
            child.owner = null;
    }

    public List<UIComponent> getComponents() {
        return components;
    }

    public String getId() {
        return id;
    }

    public UIComponent setId(String id) {
        this.id = id;
        return this;
    }

    public String getCssClass() {
        return cssClass;
    }

    public UIComponent setCssClass(String cssClass) {
        this.cssClass = cssClass;
        return this;
    }

    public UIComponent setCssStyle(String cssStyle) {
        this.cssStyle = cssStyle;
        return this;
    }

    public UIComponent setCssProperty(String key, Object value) {
        properties.put(key, value);
        return this;
    }

    public boolean isVisible() {
        return visible;
    }

    public UIComponent setVisible(boolean visible) {
        this.visible = visible;
        return this;
    }

    /** The page at the root of this component's tree, or null while it hangs loose. */
    protected AbstractPage findPage() {
        UIComponent item = this;
        while (item.owner != null)
            item = item.owner;
        return item instanceof AbstractPage page ? page : null;
    }

    protected boolean isPhone() {
        AbstractPage page = findPage();
        return page != null && page.isPhone();
    }

    /** Writes &lt;tag with the id, class, style and the other properties set on this component. */
    protected void beginTag(HtmlWriter html, String tag) {
        html.print("<" + tag);
        outputAttributes(html);
        html.print(">");
    }

    protected void outputAttributes(HtmlWriter html) {
        if (id != null)
            html.print(" id=\"" + HtmlWriter.escape(id) + "\"");
        if (cssClass != null)
            html.print(" class=\"" + HtmlWriter.escape(cssClass) + "\"");
        if (cssStyle != null)
            html.print(" style=\"" + HtmlWriter.escape(cssStyle) + "\"");
        for (Map.Entry<String, Object> item : properties.entrySet())
            html.print(" " + item.getKey() + "=\"" + HtmlWriter.escape(String.valueOf(item.getValue())) + "\"");
    }

    protected void outputChildren(HtmlWriter html) {
        for (UIComponent child : new ArrayList<>(components))
            if (child.isVisible())
                child.output(html);
    }

    public void output(HtmlWriter html) {
        outputChildren(html);
    }

    @Override
    public String toString() {
        HtmlWriter html = new HtmlWriter();
        output(html);
        return html.toString();
    }
}
