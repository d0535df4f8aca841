package com.fensaro.awakened.core;

import com.fensaro.awakened.core.team.Teams;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Gated combat helpers: effects, pushes, motion changes and knockback only apply when
 * {@link #allowed(Entity, Entity)} says {@code source} may harm {@code target}.
 */
public final class Harm {
    private Harm() {}

    /** May {@code source} harm {@code target}? Defers to
     *  {@link com.fensaro.awakened.core.team.Teams#harmForbidden}. */
    public static boolean allowed(Entity source, Entity target) {
        return !Teams.harmForbidden(source, target);
    }

    /** Filter a hit list down to the entities {@code source} is allowed to harm. Returns a fresh list. */
    public static <T extends Entity> List<T> only(Entity source, Collection<T> candidates) {
        // Sized to the candidate count, the most it can hold.
        List<T> allowed = new ArrayList<>(candidates.size());
        for (T candidate : candidates) if (allowed(source, candidate)) allowed.add(candidate);
        return allowed;
    }

    /** Keep only the entities {@code player} may harm and that don't fight for the player
     *  ({@link Foes#fightsFor}). Returns a fresh list. */
    public static <T extends Entity> List<T> hostilesOnly(ServerPlayer player, Collection<T> candidates) {
        List<T> out = new ArrayList<>(candidates.size());
        for (T candidate : candidates) {
            // Both checks must pass: team rules first, then anything fighting for the player is
            // dropped.
            if (allowed(player, candidate) && !Foes.fightsFor(player, candidate)) out.add(candidate);
        }
        return out;
    }

    /** Apply an effect, gated. Returns false if harm is forbidden between the two — the effect was
     *  NOT applied. */
    public static boolean effect(Entity source, LivingEntity target, MobEffectInstance instance) {
        if (!allowed(source, target)) return false;
        // addEffect may still refuse the effect, for example when the target is immune; its result
        // is passed through. source is recorded as the effect's origin.
        return target.addEffect(instance, source);
    }

    /** Convenience overload building the MobEffectInstance inline. */
    public static boolean effect(Entity source, LivingEntity target, Holder<MobEffect> effect,
                                 int durationTicks, int amplifier) {
        return effect(source, target, new MobEffectInstance(effect, durationTicks, amplifier));
    }

    /** Push the target, gated. Returns false if forbidden — motion unchanged. Also sets
     *  {@code hurtMarked} so the motion is synced to clients. */
    public static boolean push(Entity source, Entity target, double dx, double dy, double dz) {
        if (!allowed(source, target)) return false;
        target.push(dx, dy, dz);
        // Without hurtMarked, the server-side push is not sent to the client.
        markMoved(target);
        return true;
    }

    /** {@link #push} with a Vec3 delta. */
    public static boolean push(Entity source, Entity target, Vec3 delta) {
        return push(source, target, delta.x, delta.y, delta.z);
    }

    /** Override the target's delta-movement, gated. Returns false if forbidden — motion unchanged.
     *  Same {@code hurtMarked} sync as {@link #push}. */
    public static boolean setMotion(Entity source, Entity target, Vec3 motion) {
        if (!allowed(source, target)) return false;
        target.setDeltaMovement(motion);
        markMoved(target);
        return true;
    }

    /** {@link #setMotion} accepting a flat (x, y, z) triple. */
    public static boolean setMotion(Entity source, Entity target, double x, double y, double z) {
        return setMotion(source, target, new Vec3(x, y, z));
    }

    /** Run vanilla's {@code knockback(strength, x, z)} on a living target, gated. Returns false if
     *  forbidden — no knockback applied. */
    public static boolean knockback(Entity source, LivingEntity target, double strength, double fromX, double fromZ) {
        if (!allowed(source, target)) return false;
        // Knockback resistance can shrink this to nothing, so true only means the call was made,
        // not that the target moved.
        target.knockback(strength, fromX, fromZ);
        markMoved(target);
        return true;
    }

    /** Set the {@code hurtMarked} flag so the target's motion is sent to clients. */
    private static void markMoved(Entity target) {
        target.hurtMarked = true;
    }
}
