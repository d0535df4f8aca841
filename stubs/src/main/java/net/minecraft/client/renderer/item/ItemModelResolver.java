package net.minecraft.client.renderer.item;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/** Stand-in for net.minecraft.client.renderer.item.ItemModelResolver: resolves an item stack into a render state. */
public class ItemModelResolver {
    public void updateForLiving(ItemStackRenderState state, ItemStack stack, ItemDisplayContext context,
            LivingEntity entity) {
        state.stack = stack;
    }
}
