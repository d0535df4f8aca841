package net.minecraft.client.renderer.item;

import net.minecraft.world.item.ItemStack;

/** Stand-in for net.minecraft.client.renderer.item.ItemStackRenderState: the resolved look of a held or shown item. */
public class ItemStackRenderState {
    ItemStack stack = ItemStack.EMPTY;

    public boolean isEmpty() {
        return stack.isEmpty();
    }

    public void clear() {
        stack = ItemStack.EMPTY;
    }
}
