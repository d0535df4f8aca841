package net.neoforged.neoforge.common.loot;

/** Stand-in for net.neoforged.neoforge.common.loot.LootModifier, the host's class of that name: only what the mod calls. */
public class LootModifier {
}
