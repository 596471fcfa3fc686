// Stand-in for the framework's card block with 2 slots.
package cn.cerc.ui.ssr.block;

import java.util.function.Supplier;

import cn.cerc.ui.core.UIComponent;

public class VuiBlock2201 extends VuiBlock {

    public VuiBlock2201(UIComponent owner) {
        super(owner, 2);
    }

    public VuiBlock2201 slot0(Supplier<String> slot) {
        slot(0, slot);
        return this;
    }

    public VuiBlock2201 slot1(Supplier<String> slot) {
        slot(1, slot);
        return this;
    }
}
