package net.minecraft.world.item.equipment;

/** Stand-in for net.minecraft.world.item.equipment.Equippable, the host's class of that name: only what the mod calls. */
public class Equippable {
}
