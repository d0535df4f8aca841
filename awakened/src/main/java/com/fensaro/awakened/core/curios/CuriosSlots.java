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

/**
 * Helpers for the Curios slot inventory, queried by slot id (e.g. {@code belt}).
 */
public final class CuriosSlots {
    private CuriosSlots() {}

    /** The entity's Curios inventory, or null if it has none. */
    public static ICuriosItemHandler inventory(LivingEntity entity) {
        // A null entity short-circuits to null before the Curios lookup, so every helper below
        // accepts null entities.
        if (entity == null) return null;
        return CuriosApi.getCuriosInventoryOrNull(entity);
    }

    /** The stack handler for a specific curio slot (e.g. "belt"), or null. */
    public static ICurioStacksHandler handler(LivingEntity entity, String slot) {
        ICuriosItemHandler inv = inventory(entity);
        if (inv == null || slot == null) return null;
        // An unknown slot id gives an empty Optional, mapped to null so callers test one way for
        // every miss.
        return inv.getStacksHandler(slot).orElse(null);
    }

    /** The backing stack handler for a curio slot, or null. */
    public static IDynamicStackHandler stacks(LivingEntity entity, String slot) {
        ICurioStacksHandler handler = handler(entity, slot);
        return handler == null ? null : handler.getStacks();
    }

    /** Every non-empty item worn in any curio slot, unlike {@link #stacks} which targets one slot.
     *  Independent of per-slot rendering. */
    public static List<ItemStack> worn(LivingEntity entity) {
        ICuriosItemHandler inv = inventory(entity);
        if (inv == null) return List.of();
        List<ItemStack> out = new ArrayList<>();
        // Null handlers and handlers with null stacks are skipped, so one such slot does not drop
        // the items in the rest.
        for (ICurioStacksHandler handler : inv.getCurios().values()) {
            IDynamicStackHandler stacks = handler == null ? null : handler.getStacks();
            if (stacks == null) continue;
            for (int i = 0; i < stacks.getSlots(); i++) {
                ItemStack stack = stacks.getStackInSlot(i);
                if (!stack.isEmpty()) out.add(stack);
            }
        }
        return out;
    }

    /** Index of {@code item} in a curio slot's stacks, or -1 if absent. Pairs with
     *  {@link #rendersWorn}, which is indexed identically to the slot's stacks. */
    public static int indexOf(LivingEntity entity, String slot, Item item) {
        IDynamicStackHandler stacks = stacks(entity, slot);
        if (stacks == null || item == null) return -1;
        for (int i = 0; i < stacks.getSlots(); i++) {
            // The first matching index wins; further copies of the same item in later indices are
            // never reported.
            if (stacks.getStackInSlot(i).is(item)) return i;
        }
        return -1;
    }

    /** Whether an item in a curio slot currently renders on the model. Defaults to true when the item
     *  isn't found or Curios has no render flag for its index. */
    public static boolean rendersWorn(LivingEntity entity, String slot, Item item) {
        int index = indexOf(entity, slot, item);
        // A missing item, handler or flag all count as rendering, so a gap in the lookup never
        // hides a worn item.
        if (index < 0) return true;
        ICurioStacksHandler handler = handler(entity, slot);
        if (handler == null) return true;
        List<Boolean> renders = handler.getRenders();
        if (renders == null || index >= renders.size()) return true;
        Boolean render = renders.get(index);
        // Only an explicit false hides the item; a null entry counts as rendering.
        return render == null || render;
    }
}
