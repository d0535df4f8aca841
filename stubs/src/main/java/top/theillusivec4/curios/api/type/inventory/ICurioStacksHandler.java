package top.theillusivec4.curios.api.type.inventory;

import java.util.List;

/** Stand-in for Curios' ICurioStacksHandler: one slot type of an entity (its stacks and render flags). */
public interface ICurioStacksHandler {
    IDynamicStackHandler getStacks();

    List<Boolean> getRenders();

    default int getSlots() {
        return getStacks().getSlots();
    }
}
