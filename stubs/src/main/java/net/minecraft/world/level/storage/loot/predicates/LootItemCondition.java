package net.minecraft.world.level.storage.loot.predicates;

/** Stand-in for net.minecraft.world.level.storage.loot.predicates.LootItemCondition, the host's class of that name: only what the mod calls. */
public class LootItemCondition {
}
