/*
 * Gates every hostile interaction through the same checks. allowed consults Teams.harmForbidden,
 * and controls adds PvpRules.blocksControl on top of it. The list filters return new lists of only
 * the passing candidates. The action methods (effect, push, setMotion, knockback) run the check
 * before touching the target and return false when refused, so callers can skip any follow-up.
 * Every motion-changing action sets hurtMarked afterward, so the new velocity is sent to clients.
 */
package com.fensaro.awakened.core;

import com.fensaro.awakened.core.rules.PvpRules;
import com.fensaro.awakened.core.team.Teams;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.BiPredicate;

import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Harm vetoes and the gated way to make one entity do harmful physical work
 * against another: effects, pushes, velocity changes and knockback all pass
 * the same team check first.
 */
public final class Harm {

    /** Translation key for the feedback shown when control is refused by PvP rules. */
    public static final String CONTROL_REFUSED = "awakened.feedback.pvp_control_off";

    /**
     * The class is never instantiated; every member is static.
     */
    private Harm() {}

    /** May this source legitimately harm this target? */
    public static boolean allowed(Entity source, Entity target) {
        // The only veto here is Teams.harmForbidden; any pair it does not forbid is allowed.
        return !Teams.harmForbidden(source, target);
    }

    /** {@link #allowed} plus the separate PvP control rule. */
    public static boolean controls(Entity source, Entity target) {
        // This short-circuits: PvpRules is consulted only after the team check passes.
        return allowed(source, target)
                && !PvpRules.blocksControl(source, target);
    }

    /** Filter a population through the source's veto. */
    public static <T extends Entity> List<T> only(Entity source, Collection<T> candidates) {
        // Returns a new list and leaves the input collection untouched.
        return filter(source, candidates, Harm::allowed);
    }

    /** Filter through both the team veto and the PvP control rule. */
    public static <T extends Entity> List<T> controllable(
            Entity source, Collection<T> candidates) {
        return filter(source, candidates, Harm::controls);
    }

    private static <T extends Entity> List<T> filter(
            Entity source, Collection<T> candidates, BiPredicate<Entity, Entity> ruling) {
        // The list is presized to the candidate count, the most it can hold.
        List<T> out = new ArrayList<>(candidates.size());
        for (T candidate : candidates) {
            // Candidate order is preserved, and duplicates in the input stay duplicated in the
            // output.
            if (ruling.test(source, candidate)) out.add(candidate);
        }
        return out;
    }

    /** Keep candidates the player may harm and that do not fight for the player. */
    public static <T extends Entity> List<T> hostilesOnly(
            ServerPlayer player, Collection<T> candidates) {
        // Unlike only, this also drops any candidate that Foes.fightsFor reports as fighting for
        // the player.
        List<T> out = new ArrayList<>(candidates.size());
        for (T candidate : candidates) {
            if (allowed(player, candidate)
                    && !Foes.fightsFor(player, candidate)) out.add(candidate);
        }
        return out;
    }

    /** Apply a prepared effect instance if the team veto and PvP effect rule allow it. */
    public static boolean effect(Entity source, LivingEntity target,
                                 MobEffectInstance instance) {
        // Both the team veto and PvpRules.blocksEffect must pass. Source is handed to addEffect as
        // the effect's source, and the result is addEffect's own, so a target that rejects the
        // effect also yields false.
        if (!allowed(source, target) || PvpRules.blocksEffect(source, target, instance)) return false;
        return target.addEffect(instance, source);
    }

    /** Convenience for the common fresh-instance case. */
    public static boolean effect(Entity source, LivingEntity target,
                                 Holder<MobEffect> effect, int durationTicks, int amplifier) {
        // A new MobEffectInstance is built on every call.
        return effect(source, target, new MobEffectInstance(effect, durationTicks, amplifier));
    }

    /** Push the target and mark its motion for syncing, if the veto allows. */
    public static boolean push(Entity source, Entity target, double dx, double dy, double dz) {
        if (!allowed(source, target)) return false;
        // push adds to the target's current velocity, whereas setMotion replaces it.
        target.push(dx, dy, dz);
        markMoved(target);
        return true;
    }

    public static boolean push(Entity source, Entity target, Vec3 delta) {
        return push(source, target, delta.x, delta.y, delta.z);
    }

    /** Replace the target's velocity, if the veto allows. */
    public static boolean setMotion(Entity source, Entity target, Vec3 motion) {
        if (!allowed(source, target)) return false;
        // The target's whole velocity is replaced, so any existing motion is discarded.
        target.setDeltaMovement(motion);
        markMoved(target);
        return true;
    }

    public static boolean setMotion(Entity source, Entity target, double x, double y, double z) {
        return setMotion(source, target, new Vec3(x, y, z));
    }

    public static boolean knockback(Entity source, LivingEntity target,
                                    double strength, double fromX, double fromZ) {
        if (!allowed(source, target)) return false;
        // Passes strength and the fromX/fromZ direction to the entity's own knockback, then marks
        // the motion for sync like the other actions.
        target.knockback(strength, fromX, fromZ);
        markMoved(target);
        return true;
    }

    private static void markMoved(Entity target) {
        // hurtMarked is the entity flag that makes the server send a velocity update to clients.
        target.hurtMarked = true;
    }
}
