package top.theillusivec4.curios.api.type.inventory;

import net.minecraft.world.item.ItemStack;

/** Stand-in for Curios' IDynamicStackHandler: the stacks of one curio slot type. */
public interface IDynamicStackHandler {
    int getSlots();

    ItemStack getStackInSlot(int slot);

    void setStackInSlot(int slot, ItemStack stack);
}
