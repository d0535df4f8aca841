package net.minecraft.client.renderer;

import java.util.Set;
import net.minecraft.resources.Identifier;

/** Stand-in for net.minecraft.client.renderer.LevelTargetBundle: the ids of the level's render targets. */
public class LevelTargetBundle {
    public static final Identifier MAIN_TARGET = Identifier.withDefaultNamespace("main");
    public static final Set<Identifier> MAIN_TARGETS = Set.of(MAIN_TARGET);
}
