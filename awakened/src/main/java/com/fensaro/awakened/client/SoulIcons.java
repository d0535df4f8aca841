package com.fensaro.awakened.client;

import com.fensaro.awakened.content.summoning.SummonSouls;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.SpawnEggItem;

/**
 * Resolves the item icon (spawn egg) for a soul type.
 */
public final class SoulIcons {

    /**
     * Holds only static helpers.
     */
    private SoulIcons() {}

    /** Spawn-egg icon for a soul type key, or a skeleton skull if the type has no egg. */
    public static ItemStack of(String soulType) {
        return of(SummonSouls.type(soulType));
    }

    /** Spawn-egg icon for an entity type, or a skeleton skull if it has no egg. */
    public static ItemStack of(EntityType<?> type) {
        // A null type has no egg and also falls back to the skull.
        SpawnEggItem egg = type == null ? null : SpawnEggItem.byId(type);
        return egg != null ? new ItemStack(egg) : new ItemStack(Items.SKELETON_SKULL);
    }

    /**
     * Icon with a stack size. Counts below 1 become 1, so 0 or -3 both give a single-item stack.
     */
    public static ItemStack of(String soulType, int count) {
        ItemStack stack = of(soulType);
        stack.setCount(Math.max(1, count));
        return stack;
    }
}
