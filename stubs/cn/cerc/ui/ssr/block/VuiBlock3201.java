// Stand-in for the framework's card block with 3 slots.
package cn.cerc.ui.ssr.block;

import java.util.function.Supplier;

import cn.cerc.ui.core.UIComponent;

public class VuiBlock3201 extends VuiBlock {

    public VuiBlock3201(UIComponent owner) {
        super(owner, 3);
    }

    public VuiBlock3201 slot0(Supplier<String> slot) {
        slot(0, slot);
        return this;
    }

    public VuiBlock3201 slot1(Supplier<String> slot) {
        slot(1, slot);
        return this;
    }

    public VuiBlock3201 slot2(Supplier<String> slot) {
        slot(2, slot);
        return this;
    }
}
