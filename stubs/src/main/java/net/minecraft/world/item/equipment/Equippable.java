package net.minecraft.world.item.equipment;

import net.minecraft.world.entity.EquipmentSlot;

/** Stand-in for net.minecraft.world.item.equipment.Equippable, the host's record of that name: only what the mod calls. */
public record Equippable(EquipmentSlot slot) {
}
