package net.minecraft.world.item.equipment;

import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** Stand-in for net.minecraft.world.item.equipment.Equippable, the host's record of that name: the slot an item is worn in. */
public record Equippable(EquipmentSlot slot) {
    /** Using the item wears it: one of the held stack goes into the slot, what was worn there comes back into the hand (or the inventory). */
    public InteractionResult swapWithEquipmentSlot(ItemStack stack, Player player) {
        ItemStack worn = player.getItemBySlot(slot);
        if (!worn.isEmpty() && worn.getItem() == stack.getItem()) return InteractionResult.FAIL;
        player.setItemSlot(slot, stack.split(1));
        if (stack.isEmpty()) return InteractionResult.SUCCESS.heldItemTransformedTo(worn.isEmpty() ? ItemStack.EMPTY : worn);
        player.getInventory().placeItemBackInInventory(worn);
        return InteractionResult.SUCCESS.heldItemTransformedTo(stack);
    }
}
