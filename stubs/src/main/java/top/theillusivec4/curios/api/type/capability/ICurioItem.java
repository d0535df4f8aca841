package top.theillusivec4.curios.api.type.capability;

import net.minecraft.world.item.ItemStack;
import top.theillusivec4.curios.api.SlotContext;

/** Stand-in for Curios' ICurioItem: an item's hooks for being worn in a curio slot. */
public interface ICurioItem {
    default void onEquip(SlotContext slotContext, ItemStack prevStack, ItemStack stack) {}

    default void onUnequip(SlotContext slotContext, ItemStack newStack, ItemStack stack) {}

    default void onStateChange(SlotContext slotContext, ItemStack prevStack, ItemStack stack) {}
}
