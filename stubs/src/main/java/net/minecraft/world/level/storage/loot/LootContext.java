package net.minecraft.world.level.storage.loot;

/** Stand-in for net.minecraft.world.level.storage.loot.LootContext, the host's class of that name: only what the mod calls. */
public class LootContext {
}
