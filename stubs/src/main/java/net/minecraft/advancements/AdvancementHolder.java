package net.minecraft.advancements;

import net.minecraft.resources.Identifier;

/** Stand-in for net.minecraft.advancements.AdvancementHolder: a loaded advancement, by id. */
public record AdvancementHolder(Identifier id, Advancement value) {
}
