/*
 * Selects the entity the caster sits on, if it is a living entity and alive, and otherwise
 * nothing. The target ignores the context radius, does not name players and reports that it
 * carries the caster. Its clash rule answers SNEAK_DISMOUNTS for any trigger with the SNEAKING
 * posture and NEVER_FIGHTS for effects that act through blows.
 */
package com.fensaro.awakened.content.command.vocab.target;

import com.fensaro.awakened.content.command.vocab.Clash;
import com.fensaro.awakened.content.command.vocab.Effect;
import com.fensaro.awakened.content.command.vocab.Posture;
import com.fensaro.awakened.content.command.vocab.RuleContext;
import com.fensaro.awakened.content.command.vocab.Target;
import com.fensaro.awakened.content.command.vocab.TargetKind;
import com.fensaro.awakened.content.command.vocab.Trigger;

import java.util.Collection;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/**
 * The living mount the caster is riding, while it is alive.
 */
public final class WhatIRideTarget implements Target {
    @Override public String id() { return "what_i_ride"; }
    @Override public int unlockLevel() { return 1; }
    @Override public double defaultWeight() { return 1.2; }
    @Override public TargetKind kind() { return TargetKind.NEAR; }
    @Override public boolean usesRadius() { return false; }

    @Override public Collection<LivingEntity> select(ServerPlayer caster, RuleContext ctx) {
        // getVehicle is only the immediate vehicle, so in a stack of mounts just the one directly
        // under the caster counts. A non-living vehicle, or a dead mount, yields an empty list.
        return caster.getVehicle() instanceof LivingEntity mount && mount.isAlive()
                ? List.of(mount) : List.of();
    }

    @Override public boolean namesPlayers() {
        return false;
    }

    @Override public boolean carriesCaster() {
        return true;
    }

    /**
     * The sneak check runs first, so a sneaking trigger paired with a blow-based effect reports
     * SNEAK_DISMOUNTS, not NEVER_FIGHTS. The method returns null when neither case applies.
     */
    @Override public Clash clash(Target target, Effect effect, Trigger trigger) {
        if (trigger.postures().contains(Posture.SNEAKING)) return Clash.SNEAK_DISMOUNTS;
        return effect.actsThroughBlows() ? Clash.NEVER_FIGHTS : null;
    }
}
