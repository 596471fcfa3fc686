// Stand-in for the framework's UI component: a node of the page tree that outputs its children as HTML.
package cn.cerc.ui.core;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.HtmlWriter;

public class UIComponent {
    private final UIComponent owner;
    private final List<UIComponent> components = new ArrayList<>();

    public UIComponent(UIComponent owner) {
        this.owner = owner;
        if (owner != null)
            owner.components.add(this);
    }

    public UIComponent getOwner() {
        return owner;
    }

    public List<UIComponent> getComponents() {
        return components;
    }

    public void output(HtmlWriter html) {
        for (UIComponent child : components)
            child.output(html);
    }

    @Override
    public String toString() {
        HtmlWriter html = new HtmlWriter();
        output(html);
        return html.toString();
    }
}
