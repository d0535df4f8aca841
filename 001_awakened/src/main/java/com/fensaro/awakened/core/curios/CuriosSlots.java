/*
 * Looks up a living entity's Curios inventory, a named slot's handler and that slot's stacks, each
 * helper building on the one before and returning null as soon as the entity, the slot name or any
 * lookup result is missing. The list and search helpers walk those stacks. rendersWorn combines
 * the position search with the handler's per-position render flags and treats every missing piece
 * as visible.
 */
package com.fensaro.awakened.core.curios;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

/** Null-safe helpers for reading Curios slot handlers. */
public final class CuriosSlots {
    private CuriosSlots() {}

    public static ICuriosItemHandler inventory(LivingEntity bearer) {
        // Null both for a null bearer and when Curios offers no inventory for it; every helper
        // below treats that null as nothing worn.
        return bearer == null ? null : CuriosApi.getCuriosInventory(bearer).orElse(null);
    }

    public static ICurioStacksHandler handler(LivingEntity bearer, String slot) {
        ICuriosItemHandler inventory = inventory(bearer);
        return inventory == null || slot == null ? null : inventory.getStacksHandler(slot).orElse(null);
    }

    public static IDynamicStackHandler stacks(LivingEntity bearer, String slot) {
        ICurioStacksHandler handler = handler(bearer, slot);
        return handler == null ? null : handler.getStacks();
    }

    /** Every non-empty Curios stack a bearer currently wears, across all of their slots. */
    public static List<ItemStack> worn(LivingEntity bearer) {
        ICuriosItemHandler inventory = inventory(bearer);
        // With no inventory this returns an empty unmodifiable list, otherwise a new ArrayList, so
        // callers should not assume either kind of mutability.
        if (inventory == null) return List.of();
        List<ItemStack> found = new ArrayList<>();
        for (ICurioStacksHandler handler : inventory.getCurios().values()) {
            // Handlers without stacks are skipped instead of ending the whole scan.
            IDynamicStackHandler stacks = handler == null ? null : handler.getStacks();
            if (stacks == null) continue;
            for (int i = 0; i < stacks.getSlots(); i++) {
                ItemStack stack = stacks.getStackInSlot(i);
                if (!stack.isEmpty()) found.add(stack);
            }
        }
        return found;
    }

    /** Position of {@code item} within the bearer's {@code slot}, or -1 when it is not worn there. */
    public static int indexOf(LivingEntity bearer, String slot, Item item) {
        IDynamicStackHandler stacks = stacks(bearer, slot);
        if (stacks == null || item == null) return -1;
        for (int i = 0; i < stacks.getSlots(); i++) {
            // The first match wins: with copies at positions 1 and 3, the result is 1.
            if (stacks.getStackInSlot(i).is(item)) return i;
        }
        return -1;
    }

    /** Whether a worn item should keep its model. Defaults to visible when no render flag is recorded. */
    public static boolean rendersWorn(LivingEntity bearer, String slot, Item item) {
        int index = indexOf(bearer, slot, item);
        // An item not worn in this slot counts as visible.
        if (index < 0) return true;
        ICurioStacksHandler handler = handler(bearer, slot);
        if (handler == null) return true;
        List<Boolean> renders = handler.getRenders();
        // A render list shorter than the stacks also falls back to visible, for example size 2
        // with the item at index 2, and so does a null flag.
        if (renders == null || index >= renders.size()) return true;
        Boolean render = renders.get(index);
        return render == null || render;
    }
}
