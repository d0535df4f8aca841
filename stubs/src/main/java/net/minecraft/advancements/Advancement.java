package net.minecraft.advancements;

import java.util.Optional;
import java.util.Set;
import net.minecraft.network.chat.Component;

/** Stand-in for net.minecraft.advancements.Advancement: the names of its criteria (all needed) and, when it has a display, its name in brackets for chat. */
public record Advancement(Set<String> criteria, Optional<Component> name) {
}
