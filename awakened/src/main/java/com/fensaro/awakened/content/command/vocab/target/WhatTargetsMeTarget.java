/*
 * Collects every living mob within 32 blocks whose current target is this caster. It ignores the
 * context radius and does not name players.
 */
package com.fensaro.awakened.content.command.vocab.target;

import com.fensaro.awakened.content.command.vocab.RuleContext;
import com.fensaro.awakened.content.command.vocab.Target;
import com.fensaro.awakened.content.command.vocab.TargetKind;

import java.util.Collection;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.AABB;

/**
 * Every living mob within range whose current target is the caster.
 */
public final class WhatTargetsMeTarget implements Target {
    /**
     * Search radius in blocks, fixed and independent of the rule context.
     */
    private static final double RANGE = 32.0;

    @Override public String id() { return "what_targets_me"; }
    @Override public int unlockLevel() { return 6; }
    @Override public double defaultWeight() { return 1.5; }
    @Override public TargetKind kind() { return TargetKind.NEAR; }
    @Override public boolean usesRadius() { return false; }

    @Override public Collection<LivingEntity> select(ServerPlayer caster, RuleContext ctx) {
        // The box is a cube 64 blocks wide around the caster's feet, and the squared-distance test
        // trims its corners into a sphere. For example, a mob offset by (30, 0, 30) lies inside
        // the box but is about 42.4 blocks away, so it is dropped. The target match is by identity
        // with this player object.
        return caster.level().getEntitiesOfClass(LivingEntity.class,
                new AABB(caster.position(), caster.position()).inflate(RANGE),
                body -> body.isAlive() && body instanceof Mob mob
                        && mob.getTarget() == caster && body.distanceToSqr(caster) <= RANGE * RANGE);
    }

    @Override public boolean namesPlayers() {
        return false;
    }
}
