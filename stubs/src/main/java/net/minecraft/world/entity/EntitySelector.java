package net.minecraft.world.entity;

import java.util.function.Predicate;
import net.minecraft.world.entity.player.Player;

/** Stand-in for net.minecraft.world.entity.EntitySelector, the host's common entity filters. */
public final class EntitySelector {
    public static final Predicate<Entity> NO_CREATIVE_OR_SPECTATOR = e -> !(e instanceof Player p && (p.isCreative() || p.isSpectator()));

    private EntitySelector() {}
}
