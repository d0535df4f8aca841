package top.theillusivec4.curios.api;

import net.minecraft.world.item.ItemStack;

/** Stand-in for Curios' SlotResult: a stack found in a curio slot, with that slot. */
public record SlotResult(SlotContext slotContext, ItemStack stack) {
}
