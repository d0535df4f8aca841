/*
 * Decides whether an entity counts as a boss from three independent tests, any one of which is
 * enough.
 */
package com.fensaro.awakened.core;

import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.common.Tags;

/**
 * What counts as a boss.
 */
public final class Bosses {

    private Bosses() {
    }

    /**
     * Whether {@code entity} is a boss: one of the mod's threats flagged as a boss, a boss part, or an entity type tagged {@link Tags.EntityTypes#BOSSES}.
     */
    public static boolean is(Entity entity) {
        // && binds tighter than ||, so isBoss matters only for AwakenedThreat instances. Parts and
        // tagged types count whatever they are.
        return entity instanceof AwakenedThreat threat && threat.isBoss() || entity instanceof Part || entity.getType().is(Tags.EntityTypes.BOSSES);
    }

    /**
     * Marks an entity that is part of a boss, so it counts as one.
     */
    public interface Part {
    }
}
