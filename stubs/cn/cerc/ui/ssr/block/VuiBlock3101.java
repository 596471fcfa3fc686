// Stand-in for the framework's card block with 3 slots.
package cn.cerc.ui.ssr.block;

import java.util.function.Supplier;

import cn.cerc.ui.core.UIComponent;

public class VuiBlock3101 extends VuiBlock {

    public VuiBlock3101(UIComponent owner) {
        super(owner, 3);
    }

    public VuiBlock3101 slot0(Supplier<String> slot) {
        slot(0, slot);
        return this;
    }

    public VuiBlock3101 slot1(Supplier<String> slot) {
        slot(1, slot);
        return this;
    }

    public VuiBlock3101 slot2(Supplier<String> slot) {
        slot(2, slot);
        return this;
    }
}
