package net.minecraft.world.entity.monster.illager;

/** Stand-in for net.minecraft.world.entity.monster.illager.SpellcasterIllager, the host's class of that name: only what the mod calls. */
public class SpellcasterIllager {
}
