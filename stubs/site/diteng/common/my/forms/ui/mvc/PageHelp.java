// Stand-in for the platform's page help: the page's help document (docs/help/<key>.md) shown in the toolbar.
package site.diteng.common.my.forms.ui.mvc;

import site.diteng.common.my.forms.ui.docs.MarkdownDoc;
import site.diteng.common.my.forms.ui.parts.UIToolbar;

public class PageHelp {

    public static void get(UIToolbar toolbar, String key) {
        String text = new MarkdownDoc().getContext("/docs/help/" + key + ".md", true);
        if (!text.isEmpty())
            toolbar.getSheetHelp().addLine(text);
    }
}
