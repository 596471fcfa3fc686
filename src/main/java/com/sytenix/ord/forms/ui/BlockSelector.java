/*
 * Renders a filter panel. It starts with a condition line whose title comes from Lang.as, followed
 * by the added selector lines. Each line is a key label plus a list of items and a 更多/收起 toggle.
 * output writes the container, then each line's markup in insertion order, then one inline jQuery
 * script. The script wires the toggles, hides toggles with nothing to reveal, and makes a whole
 * list item follow its link. Lines are inner-class instances owned by this block, and each one
 * collects components that render inside li tags.
 */
package com.sytenix.ord.forms.ui;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.db.core.Lang;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.vcl.UISpan;

import java.util.ArrayList;
import java.util.List;

public class BlockSelector extends UIComponent {

    private final SelectorLine condition;
    private final List<SelectorLine> items;

    public BlockSelector(UIComponent owner) {
        super(owner);
        // The condition line has this block as owner but is kept out of items. It therefore always
        // renders first, and getItems never returns it.
        condition = new SelectorLine(this);
        condition.setTitle(Lang.as("全部条件>"));
        condition.setCssClass("condition");
        items = new ArrayList<>();
    }

    public SelectorLine getSelectorCondition() {
        return condition;
    }

    /**
     * Lines render in the order they are added here, after the condition line.
     */
    public SelectorLine addSelectorLine(String title) {
        SelectorLine line = new SelectorLine(this);
        line.setTitle(title);
        this.items.add(line);
        return line;
    }

    public List<SelectorLine> getItems() {
        return items;
    }

    @Override
    public void output(HtmlWriter html) {
        html.println("<!-- %s -->", this.getClass().getName());
        // A null CSS class is written as an empty string.
        html.println("<div class='BlockSelector %s'>", getCssClass() == null ? "" : getCssClass());
        condition.output(html);
        for (BlockSelector.SelectorLine line : items) {
            line.output(html);
        }
        // The script comes after all line markup, so its class selectors find every .sl-extMore,
        // .sl-value and li element already written above.
        html.println("<script>");
        html.println("$('.sl-extMore').click(function(){");
        html.println("    if($(this).hasClass('opened')){");
        html.println("        $(this).text('更多').removeClass('opened');");
        html.println("        $(this).closest('.selectorLine').removeClass('extend');");
        html.println("        $(this).closest('.selectorLine').find('.sl-value').scrollTop(0);");
        html.println("    } else {");
        html.println("        $(this).text('收起').addClass('opened');");
        html.println("        $(this).closest('.selectorLine').addClass('extend');");
        html.println("    }");
        html.println("});");
        // A toggle is hidden when its ul is taller than the visible value area by 13 pixels or
        // less, or when the line has no li. For example, a 40px list in a 30px area gives 10, so
        // the toggle is hidden.
        html.println("$('.sl-extMore').each(function(){");
        html.println("    var ulH = $(this).closest('.selectorLine').find('ul').height();");
        html.println("    var liNum = $(this).closest('.selectorLine').find('li').length;");
        html.println("    var valueH = $(this).closest('.selectorLine').find('.sl-value').height();");
        html.println("    if (ulH - valueH <= 13 || liNum == 0) {");
        html.println("        $(this).css('visibility','hidden');");
        html.println("    }");
        html.println("});");
        // Removing target attributes means links open in the same window. A click anywhere on an
        // li then goes to the href of the first anchor inside it, and does nothing if the li has
        // none.
        html.println("$('.BlockSelector a').removeAttr('target');");
        html.println("$('.BlockSelector .sl-value li').click(function(){");
        html.println("    $(this).find('a').length > 0 ? window.location.href=$(this).find('a').attr('href') : '';");
        html.println("});");
        html.println("</script>");
        html.println("</div>");
    }

    /**
     * A non-static inner class, so each instance needs an enclosing BlockSelector.
     */
    public class SelectorLine extends UIComponent {
        private String title;
        private final List<UIComponent> items;

        public SelectorLine(UIComponent owner) {
            super(owner);
            this.items = new ArrayList<>();
        }

        @Override
        public void output(HtmlWriter html) {
            html.println("<div class='selectorLine %s'>", getCssClass() == null ? "" : getCssClass());
            html.println("<div class='sl-key'><strong>%s</strong></div>", this.title);
            html.println("<div class='sl-value'>");
            html.println("<ul>");
            for (UIComponent item : this.items) {
                html.println("<li>");
                item.output(html);
                html.println("</li>");
            }
            html.println("</ul>");
            html.println("</div>");
            html.println("<div class='sl-ext'>");
            html.println("  <a class='sl-e-more sl-extMore' href='javascript:;'>更多</a>");
            html.println("</div>");
            html.println("</div>");
        }

        /**
         * Click items carry a JavaScript onClick string, while URL items carry a link. The role
         * overloads build the same span and then set its role.
         */
        public UISpan addItemClick(String text, String onClick) {
            UISpan span = new UISpan();
            span.setText(text);
            span.setOnclick(onClick);
            this.items.add(span);
            return span;
        }

        public UISpan addItemClick(String text, String onClick, String role) {
            UISpan span = addItemClick(text, onClick);
            span.setRole(role);
            return span;
        }

        public UISpan addItemUrl(String text, String url) {
            UISpan span = new UISpan();
            span.setText(text);
            span.setUrl(url);
            this.items.add(span);
            return span;
        }

        public UISpan addItemUrl(String text, String url, String role) {
            UISpan span = addItemUrl(text, url);
            span.setRole(role);
            return span;
        }

        /**
         * Any component can be added here, and it is wrapped in its own li like the spans.
         */
        public void addItem(UIComponent component) {
            this.items.add(component);
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public List<UIComponent> getItems() {
            return items;
        }
    }

}
