// Stand-in for the platform's common card style: a slot whose HTML the page makes.
package site.diteng.common.my.forms.ui.style;

import java.util.function.Supplier;

import cn.cerc.db.core.HtmlWriter;

public class SsrChunkStyleCommon {

    public Supplier<String> getCustomString(String title, String field, Supplier<String> html) {
        return () -> (title.isEmpty() ? "" : HtmlWriter.escape(title) + ": ") + html.get();
    }
}
