package net.minecraft.world.level.storage.loot;

import net.minecraft.util.RandomSource;

/** Stand-in for net.minecraft.world.level.storage.loot.LootContext, the host's class of that name: only what the mod calls. */
public class LootContext {
    private final RandomSource random;

    public LootContext(RandomSource random) { this.random = random; }

    public RandomSource getRandom() { return random; }
}
