package com.fensaro.awakened.content.adamantium;

import com.fensaro.awakened.core.AwId;

import javax.annotation.Nullable;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.equipment.Equippable;

/**
 * Adamantium Plating is stored as a round count on a piece of armor; the count
 * alone decides the attribute bonuses.
 *
 * <p>Gear that grants no armor does not get this — there is nothing there to
 * meaningfully plate.
 */
public final class AdamantiumPlating {
    /** The maximum plating value the system supports. */
    public static final int MAX_ROUNDS = 3;

    /** Armor points by round count, indexed by the clamped count. */
    private static final double[] ARMOR_BY_ROUNDS = {0, 1.0, 1.5, 2.0};

    /** +0.25 toughness per round. */
    public static final double TOUGHNESS_PER_ROUND = 0.25;

    /** Speed penalty per round, as a base-value multiplier. */
    public static final double SPEED_PENALTY_PER_ROUND = -0.005;

    /** Items that are never platable, even if they grant armor. */
    public static final TagKey<Item> PLATING_DENIED =
            ItemTags.create(AwId.of("plating_denied"));

    private AdamantiumPlating() {}

    /** Plating rounds on the stack, 0 for an unplated piece. */
    public static int rounds(ItemStack stack) {
        if (stack.isEmpty()) return 0;
        // Clamped so every reader sees 0..MAX_ROUNDS. A stored 7 reads as 3, and -2 reads as 0.
        return Mth.clamp(stack.getOrDefault(AdamantiumComponents.PLATING.get(), 0), 0, MAX_ROUNDS);
    }

    public static boolean isMaxed(ItemStack stack) {
        // Since rounds is clamped, this is true exactly at MAX_ROUNDS.
        return rounds(stack) >= MAX_ROUNDS;
    }

    /** Armor points the given number of rounds grant; out-of-range counts are clamped. */
    public static double armorFor(int rounds) {
        // The table needs MAX_ROUNDS + 1 entries. Raising MAX_ROUNDS without growing it throws
        // here. Growth is not linear: 1, 1.5, then 2.
        return ARMOR_BY_ROUNDS[Mth.clamp(rounds, 0, MAX_ROUNDS)];
    }

    /**
     * The piece with exactly {@code rounds} applied — a copy, so the caller's
     * stack is never touched. Zero (no plating at all) removes the component
     * rather than storing a zero.
     */
    public static ItemStack withRounds(ItemStack stack, int rounds) {
        // The result is always a single item, whatever the input count.
        ItemStack copy = stack.copyWithCount(1);
        int clamped = Mth.clamp(rounds, 0, MAX_ROUNDS);
        // Removing the component, not storing 0, leaves an unplated piece with the same components
        // as a fresh one.
        if (clamped <= 0) copy.remove(AdamantiumComponents.PLATING.get());
        else copy.set(AdamantiumComponents.PLATING.get(), clamped);
        return copy;
    }

    /**
     * Whether this piece is humanoid armor that grants armor at all, read from
     * its attribute modifiers rather than a hardcoded list, and not denied by tag.
     */
    public static boolean isPlatable(ItemStack stack) {
        EquipmentSlot slot = armorSlot(stack);
        // A denied item is refused before its modifiers are read.
        if (slot == null || stack.is(PLATING_DENIED)) return false;
        return grantsArmor(stack, slot);
    }

    /**
     * The humanoid slot a piece occupies, or null if it is not humanoid gear.
     * Asks the stack first, then falls back to its equippable component.
     */
    @Nullable
    public static EquipmentSlot armorSlot(ItemStack stack) {
        if (stack.isEmpty()) return null;
        EquipmentSlot slot = stack.getEquipmentSlot();
        if (slot == null) {
            Equippable equippable = stack.get(DataComponents.EQUIPPABLE);
            slot = equippable == null ? null : equippable.slot();
        }
        // Only head, chest, legs and feet pass. Hands and other slots return null.
        return slot != null && slot.getType() == EquipmentSlot.Type.HUMANOID_ARMOR ? slot : null;
    }

    /** Whether the piece carries a positive armor attribute modifier for {@code slot}. */
    private static boolean grantsArmor(ItemStack stack, EquipmentSlot slot) {
        ItemAttributeModifiers modifiers = stack.getAttributeModifiers();
        for (ItemAttributeModifiers.Entry entry : modifiers.modifiers()) {
            // Only a positive armor modifier for this slot counts, so zero or negative armor does
            // not make a piece platable.
            if (entry.slot().test(slot)
                    && entry.attribute().value() == Attributes.ARMOR.value()
                    && entry.modifier().amount() > 0) {
                return true;
            }
        }
        return false;
    }
}
