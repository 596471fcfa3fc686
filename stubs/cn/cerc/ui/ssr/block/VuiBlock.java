// Stand-in for the framework's card block: a line of slots, each HTML made for the current record.
package cn.cerc.ui.ssr.block;

import java.util.function.Supplier;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public abstract class VuiBlock extends UIComponent {
    private final Supplier<?>[] slots;

    protected VuiBlock(UIComponent owner, int count) {
        super(owner);
        this.slots = new Supplier<?>[count];
    }

    protected void slot(int index, Supplier<String> slot) {
        slots[index] = slot;
    }

    /** The widths of the slots: ignored, the slots share the line. */
    public VuiBlock ratio(int... ratio) {
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        html.print("<div class=\"block\">");
        for (Supplier<?> slot : slots) {
            if (slot instanceof SsrBlockItem item && item.dataSet() == null && getOwner() instanceof VuiChunk chunk)
                item.dataSet(chunk.getDataSet());
            if (slot != null)
                html.print("<span>" + slot.get() + "</span> ");
        }
        html.println("</div>");
    }
}
