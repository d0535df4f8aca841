/*
 * Selects every living entity within a radius of the caster's position. The radius comes from the
 * rule context, clamped to a minimum. The class answers true to sparesOwnSide, and the sparing
 * itself happens wherever that flag is read.
 */
package com.fensaro.awakened.content.command.vocab.target;

import com.fensaro.awakened.content.command.vocab.RuleContext;
import com.fensaro.awakened.content.command.vocab.Target;
import com.fensaro.awakened.content.command.vocab.TargetKind;
import com.fensaro.awakened.core.AimUtil;

import java.util.Collection;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/**
 * Every living thing around the caster. Same-side sparing applies.
 */
public final class MobsNearMeTarget implements Target {
    /**
     * Floor for the search radius, so a context radius of zero or less still searches 1.0 block.
     */
    private static final double MIN_RADIUS = 1.0;

    @Override public String id() { return "mobs_near_me"; }
    @Override public int unlockLevel() { return 8; }
    @Override public double defaultWeight() { return 1.5; }
    @Override public TargetKind kind() { return TargetKind.NEAR; }

    @Override public Collection<LivingEntity> select(ServerPlayer caster, RuleContext ctx) {
        // For example, a context radius of 0.5 becomes 1.0, and a radius of 6 stays 6.
        double radius = Math.max(MIN_RADIUS, ctx.radius());
        return AimUtil.livingAround(caster, caster.position(), radius);
    }

    @Override public boolean sparesOwnSide() {
        return true;
    }
}
