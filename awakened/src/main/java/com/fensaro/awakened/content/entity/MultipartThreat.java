package com.fensaro.awakened.content.entity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;

/**
 * A threat built from several {@link BossPart} hitboxes. Every part forwards the damage it takes
 * here, so the parent decides what a hit on each part means.
 */
public interface MultipartThreat {

    /** A hit on {@code part}; returns whether it landed. */
    boolean hurtPart(BossPart<?> part, ServerLevel level, DamageSource source, float amount);
}
