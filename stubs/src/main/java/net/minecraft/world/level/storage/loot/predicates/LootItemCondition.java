package net.minecraft.world.level.storage.loot.predicates;

import java.util.function.Predicate;
import net.minecraft.world.level.storage.loot.LootContext;

/** Stand-in for net.minecraft.world.level.storage.loot.predicates.LootItemCondition, the host's interface of that name: a loot test. */
public interface LootItemCondition extends Predicate<LootContext> {
}
