/*
 * Picks the single living entity on the caster's line of sight, no farther than the point the aim
 * lands within 32 blocks. The reach is the distance from the eyes to that aimed point, so the
 * entity search never extends past it. When nothing qualifies, the selection is empty.
 */
package com.fensaro.awakened.content.command.vocab.target;

import com.fensaro.awakened.content.command.vocab.RuleContext;
import com.fensaro.awakened.content.command.vocab.Target;
import com.fensaro.awakened.content.command.vocab.TargetKind;
import com.fensaro.awakened.core.AimUtil;
import com.fensaro.awakened.core.Foes;

import java.util.Collection;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/**
 * The living thing the caster looks directly at, within reach of the aimed position.
 * Looking at nothing selects nothing.
 */
public final class WhatILookAtTarget implements Target {
    /**
     * Longest aim distance, in blocks, passed to AimUtil.aimedPosition.
     */
    private static final double RANGE = 32.0;

    @Override public String id() { return "what_i_look_at"; }
    @Override public int unlockLevel() { return 4; }
    @Override public double defaultWeight() { return 1.5; }
    @Override public TargetKind kind() { return TargetKind.GAZE; }

    @Override public Collection<LivingEntity> select(ServerPlayer caster, RuleContext ctx) {
        double reach = caster.getEyePosition().distanceTo(AimUtil.aimedPosition(caster, RANGE));
        // The filter drops spectators and bodies for which Foes.fightsFor(caster, body) holds. It
        // also drops any body carrying the caster directly or further down a riding stack, so the
        // caster's own mount is never picked.
        LivingEntity seen = AimUtil.aimedLivingEntity(caster, reach,
                body -> !body.isSpectator() && !Foes.fightsFor(caster, body)
                        && !body.hasIndirectPassenger(caster));
        // A null hit becomes an empty list rather than a list holding null.
        return seen == null ? List.of() : List.of(seen);
    }
}
