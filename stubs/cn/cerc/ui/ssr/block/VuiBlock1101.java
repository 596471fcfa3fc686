// Stand-in for the framework's card block with 1 slot.
package cn.cerc.ui.ssr.block;

import java.util.function.Supplier;

import cn.cerc.ui.core.UIComponent;

public class VuiBlock1101 extends VuiBlock {

    public VuiBlock1101(UIComponent owner) {
        super(owner, 1);
    }

    public VuiBlock1101 slot0(Supplier<String> slot) {
        slot(0, slot);
        return this;
    }
}
