/*
 * Answers each item attribute-modifier query for a stack that has plating rounds and a humanoid
 * armor slot. It adds flat armor from the round table, flat toughness of 0.25 per round, and a
 * speed change scaled to the base speed, all limited to that piece's own slot. For example, 2
 * rounds give +1.5 armor, +0.5 toughness and -1% base movement speed. Each slot has its own fixed
 * modifier ids, so plated pieces in different slots stack instead of colliding.
 */
package com.fensaro.awakened.content.adamantium;

import com.fensaro.awakened.core.AwId;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.ItemAttributeModifierEvent;

/** Applies the modifiers to plated armor, from the plating component alone. */
@EventBusSubscriber(modid = "awakened")
public final class PlatingAttributes {
    /**
     * Built once when the class loads, with entries only for humanoid armor slots, so IDS.get
     * returns null for any other slot.
     */
    private static final Map<EquipmentSlot, SlotIds> IDS = buildIds();

    private PlatingAttributes() {}

    @SubscribeEvent
    public static void onItemAttributeModifiers(ItemAttributeModifierEvent event) {
        ItemStack stack = event.getItemStack();
        int rounds = AdamantiumPlating.rounds(stack);
        // Unplated stacks are left unchanged.
        if (rounds <= 0) return;
        EquipmentSlot slot = AdamantiumPlating.armorSlot(stack);
        SlotIds ids = slot == null ? null : IDS.get(slot);
        // Skips stacks with no humanoid armor slot, even if they carry the component.
        if (ids == null) return;

        // Scoped to the piece's own slot.
        EquipmentSlotGroup group = EquipmentSlotGroup.bySlot(slot);
        event.addModifier(Attributes.ARMOR,
                new AttributeModifier(ids.armor(), AdamantiumPlating.armorFor(rounds),
                        AttributeModifier.Operation.ADD_VALUE), group);
        event.addModifier(Attributes.ARMOR_TOUGHNESS,
                new AttributeModifier(ids.toughness(), (double) AdamantiumPlating.TOUGHNESS_PER_ROUND * rounds,
                        AttributeModifier.Operation.ADD_VALUE), group);
        // With ADD_MULTIPLIED_BASE, 3 rounds give -0.015, which removes 1.5% of base speed per
        // piece.
        event.addModifier(Attributes.MOVEMENT_SPEED,
                new AttributeModifier(ids.speed(), (double) AdamantiumPlating.SPEED_PENALTY_PER_ROUND * rounds,
                        AttributeModifier.Operation.ADD_MULTIPLIED_BASE), group);
    }

    private record SlotIds(Identifier armor, Identifier toughness, Identifier speed) {}

    private static Map<EquipmentSlot, SlotIds> buildIds() {
        Map<EquipmentSlot, SlotIds> ids = new EnumMap<>(EquipmentSlot.class);
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            if (slot.getType() != EquipmentSlot.Type.HUMANOID_ARMOR) continue;
            // The slot name in each id keeps the four pieces' modifiers apart.
            String name = slot.getName();
            ids.put(slot, new SlotIds(
                    AwId.of("adamantium_plating.armor." + name),
                    AwId.of("adamantium_plating.toughness." + name),
                    AwId.of("adamantium_plating.speed." + name)));
        }
        return ids;
    }
}
