package com.fensaro.awakened.content.kineticcharger;

import com.fensaro.awakened.core.AwId;
import com.fensaro.awakened.core.power.PassiveToggle;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** Picks throwables and knows their weight. The mod's own items are excluded so the kit never throws them. */
public final class KineticAmmo {
    public static final TagKey<Item> PROTECTED = ItemTags.create(AwId.of("kinetic_protected"));

    /** On: throws from the main hand only and never skims the offhand or scans the hotbar.
     * Off: takes whatever throwable is closest - offhand beats the hotbar beats the rest of the inventory. */
    public static final PassiveToggle MAIN_HAND_ONLY = new PassiveToggle("kinetic_main_hand",
            "awakened.screen.setting_kinetic_main_hand", "awakened.screen.setting_kinetic_main_hand_desc", true);

    /** A one-item stack weighs about this many times a 64-stack. */
    private static final float HEAVIEST_MULTIPLIER = 3f;
    private static final int FULL_STACK = 64;
    private static final int HOTBAR_SLOTS = 9;
    /** getItem(i) walks hotbar + main inventory below this index. */
    private static final int MAIN_SLOTS = HOTBAR_SLOTS + 27;

    private KineticAmmo() {}

    /** Stackable, unenchanted, unnamed, not one of the mod's items and not protected. */
    public static boolean isThrowable(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return false;
        // Unstackable items such as tools, armor and weapons never qualify.
        if (stack.getMaxStackSize() <= 1) return false;
        if (stack.isEnchanted()) return false;
        if (stack.has(DataComponents.CUSTOM_NAME)) return false;
        // Everything registered under the mod's own namespace is refused here, whether or not it
        // carries the protected tag.
        if ("awakened".equals(BuiltInRegistries.ITEM.getKey(stack.getItem()).getNamespace())) return false;
        return !stack.is(PROTECTED);
    }

    /** Hand-first slot order. Returns the stack to throw, or empty if there is none. */
    public static ItemStack pick(Player player) {
        ItemStack main = player.getMainHandItem();
        if (isThrowable(main)) return main;
        // With the toggle on, a non-throwable main hand means nothing is thrown, even if the
        // offhand holds a throwable.
        if (MAIN_HAND_ONLY.enabled(player)) return ItemStack.EMPTY;

        ItemStack off = player.getOffhandItem();
        if (isThrowable(off)) return off;
        for (int slot = 0; slot < HOTBAR_SLOTS; slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (isThrowable(stack)) return stack;
        }
        // Only slots 9 to 35 are scanned after the hotbar; indices at or above MAIN_SLOTS are
        // never searched.
        for (int slot = HOTBAR_SLOTS; slot < MAIN_SLOTS; slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (isThrowable(stack)) return stack;
        }
        return ItemStack.EMPTY;
    }

    /** An item that stacks to one swings like a boulder. @return within [1, 3]. */
    public static float heaviness(ItemStack stack) {
        // Max stack sizes above 64 count as 64, so the result never drops below 1. For example, 16
        // gives 1 + 0.75 * 2 = 2.5, 64 gives 1, and 1 gives 3.
        int maxStack = Math.max(1, Math.min(FULL_STACK, stack.getMaxStackSize()));
        return 1f + (1f - maxStack / (float) FULL_STACK) * (HEAVIEST_MULTIPLIER - 1f);
    }
}
