package net.minecraft.world.entity.projectile.arrow;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** Stand-in for net.minecraft.world.entity.projectile.arrow.ThrownTrident, the host's thrown trident. */
public class ThrownTrident extends AbstractArrow {
    /**
     * Vanishes on hit here; the game's trident bounces back.
     */
    public ThrownTrident(EntityType<? extends ThrownTrident> type, Level level) { super(type, level); }
}
