// Stand-in for the framework's template component: outputs its template block filled from the block's map and list.
package cn.cerc.ui.ssr.base;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class UISsrBlock extends UIComponent {
    private final SsrBlock block;

    public UISsrBlock(UIComponent owner, String template) {
        super(owner);
        this.block = new SsrBlock(template);
    }

    public SsrBlock block() {
        return block;
    }

    @Override
    public void output(HtmlWriter html) {
        html.println(block.html(new DataRow()));
    }
}
