package com.fensaro.awakened.content.chronokinetic;

import com.fensaro.awakened.core.Dmg;
import com.fensaro.awakened.core.Fx;
import com.fensaro.awakened.core.TickFreeze;
import com.fensaro.awakened.core.net.TimeFrozenPayload;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Shared field-effect helpers for the temporal family: freezing, holding and
 * releasing entities and projectiles, striking frozen targets, and the common
 * shimmer particle burst.
 *
 * @see TickFreeze
 */
public final class ChronoSupport {

    /**
     * Holds only static helpers and is never instantiated.
     */
    private ChronoSupport() {
    }

    /**
     * Captures an entity in a frozen interval. Players additionally get a short
     * total slowness plus weakness and are told by packet that they are frozen.
     */
    public static void freeze(LivingEntity target) {
        TickFreeze.freeze(target);
        if (target instanceof Player) {
            // Six ticks is short, so the paralysis wears off soon unless hold reapplies it each
            // tick. Amplifier 250 saturates the slowdown, and both effects are non-ambient and
            // show no particles.
            target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 6, 250, false, false));
            target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 6, 250, false, false));
            // Tell the client it is frozen.
            if (target instanceof ServerPlayer caught) {
                // Only a ServerPlayer gets the packet; any other Player still receives the
                // effects.
                PacketDistributor.sendToPlayer(caught, new TimeFrozenPayload(true));
            }
        }
    }

    /**
     * Holds a captured player at a fixed spot for one tick. Players get the same
     * paralysis as {@link #freeze}; other entities are left untouched.
     */
    public static void hold(LivingEntity target, Vec3 anchor) {
        if (target instanceof Player) {
            // Only players are pinned here; other entities rely on the freeze.
            target.setDeltaMovement(Vec3.ZERO);
            // The zeroed velocity is set first, and hurtMarked sends it to the client so the
            // position is not undone by client prediction. Resetting fall distance keeps fall
            // damage from building while pinned in the air.
            target.setPos(anchor.x, anchor.y, anchor.z);
            target.hurtMarked = true;
            target.resetFallDistance();
            holdPlayer(target);
        }
    }

    /** The player-paralysis debuff set: total slowdown plus weakness. */
    private static void holdPlayer(LivingEntity target) {
        target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 6, 250, false, false));
        target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 6, 250, false, false));
    }

    /**
     * Frees a captured entity: time resumes, the paralysis debuffs are stripped,
     * and a player is told by packet that they are no longer frozen.
     */
    public static void release(LivingEntity target) {
        TickFreeze.release(target);
        // This removes any slowness and weakness on the target, whatever applied them, and runs
        // for non-players too.
        target.removeEffect(MobEffects.SLOWNESS);
        target.removeEffect(MobEffects.WEAKNESS);
        if (target instanceof ServerPlayer freed) {
            PacketDistributor.sendToPlayer(freed, new TimeFrozenPayload(false));
        }
    }

    /**
     * Strikes a target with a player attack through {@link Dmg#hurt}, marking it
     * for a motion update when the blow lands.
     *
     * @return whether the blow landed
     */
    public static boolean strike(ServerLevel level, ServerPlayer player, LivingEntity target, float damage) {
        // The return value is exactly what Dmg.hurt reports; a missed blow leaves hurtMarked
        // untouched.
        boolean hit = Dmg.hurt(target, level, player.damageSources().playerAttack(player), damage);
        if (hit) {
            target.hurtMarked = true;
        }
        return hit;
    }

    /** Winds a projectile's clock; its momentum is left as it is. */
    public static void freezeProjectile(Projectile projectile) {
        TickFreeze.freeze(projectile);
    }

    /** Releases a projectile captured by a field ability. */
    public static void releaseProjectile(Projectile projectile) {
        TickFreeze.release(projectile);
    }

    /** A soft shimmer burst to mark any freeze-field effect. */
    public static void shimmer(ServerLevel level, Vec3 pos, int count, double spread) {
        // Both layers use the same position, count and spread; only the enchant layer gets a
        // nonzero last argument.
        Fx.burst(level, ParticleTypes.END_ROD, pos, count, spread, 0.0);
        Fx.burst(level, ParticleTypes.ENCHANT, pos, count, spread, 0.02);
    }
}
