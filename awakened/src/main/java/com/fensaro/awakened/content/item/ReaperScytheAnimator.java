package com.fensaro.awakened.content.item;

import com.fensaro.awakened.core.Dmg;
import com.fensaro.awakened.core.Fx;
import com.fensaro.awakened.core.Harm;
import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.compat.BetterCombatCompat;
import com.fensaro.awakened.core.progression.MasteryScaling;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * The Reaper's Scythe sweeps nearby enemies in a cone on a landed, fully charged hit. It also
 * poses: a grip animation while you hold it, and a reap animation on every swing.
 *
 * <p>The sweep fires only when the swing is charged (charge &ge; 0.9). When BetterCombat owns
 * the swing, this class does nothing.
 */
@EventBusSubscriber(modid = "awakened")
public final class ReaperScytheAnimator {
    private static final String ANIM_GRIP = "reaper_scythe_grip";
    private static final String ANIM_REAP = "reaper_scythe_reap";
    /** How long one reap plays, in ticks. */
    private static final int REAP_TICKS = 14;
    /** Minimum ticks into a running reap before a new swing restarts it. */
    private static final int REAP_THROTTLE = 9;

    /** Lateral spread of the sweep particles. */
    private static final double SWEEP_FX_SPREAD = 0.9;
    /** The enemy sweep's cone + reach, centred on the player's look ray. */
    private static final double SWEEP_RANGE = 4.0;
    /**
     * Half-angle of the cone: 70° each side, 140° in all.
     */
    private static final double SWEEP_ARC_HALF = 70.0;
    /**
     * Knockback strength for each swept target.
     */
    private static final double SWEEP_KNOCKBACK = 0.4;
    /** A charged swing sweeps enemies; an early one doesn't. */
    private static final float SWEEP_CHARGE = 0.9f;
    /**
     * Balance key for mastery scaling of the sweep damage.
     */
    private static final String REAP_BALANCE_KEY = "ReaperScytheReap";

    /** Players currently showing the grip animation. */
    private static final Set<UUID> POSED = ConcurrentHashMap.newKeySet();
    /** gameTime at which this player's reap has finished. */
    private static final Map<UUID, Long> REAP_UNTIL = new ConcurrentHashMap<>();
    /** This player's last swing's charge, kept as it began: the game resets it before the hit lands. */
    private static final Map<UUID, Float> SWING_CHARGE = new ConcurrentHashMap<>();

    private ReaperScytheAnimator() {}

    /** A fresh swing — called from the item's swing hook. */
    static void onSwing(ServerPlayer player) {
        // Under BetterCombat its animations own the swing — don't fight it.
        if (BetterCombatCompat.ownsSwing()) {
            return;
        }
        UUID id = player.getUUID();
        long now = player.level().getGameTime();
        long until = REAP_UNTIL.getOrDefault(id, 0L);
        // Still early in the running reap — don't restart it.
        if (until > now && until - now > REAP_TICKS - REAP_THROTTLE) {
            return;
        }
        REAP_UNTIL.put(id, now + REAP_TICKS);
        // Clearing POSED lets onTick play the grip again once the reap ends.
        POSED.remove(id);   // the reap briefly owns the slot; the tick restores the grip after
        PowerService.stopAnimation(player);   // drop the held grip so the reap plays fresh
        PowerService.playAnimation(player, ANIM_REAP);
    }

    /** A landed hit — called by the item's hurtEnemy hook. The sweep fires only on a charged swing (charge &ge; 0.9). */
    static void onHit(ServerPlayer player, LivingEntity primary) {
        // Under BetterCombat its swing owns the whole effect — don't double.
        if (BetterCombatCompat.ownsSwing()) {
            return;
        }
        // Attack charge runs 0..1; below 0.9 only the normal hit lands.
        if (swingCharge(player) < SWEEP_CHARGE) {
            return;   // an early cut lands nothing more
        }
        ServerLevel level = player.level();
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle();    // the crosshair the player is aiming
        sweep(player, level, eye, look, primary);
        sweepFx(player, level);
        Fx.sound(level, player.position(), SoundEvents.PLAYER_ATTACK_SWEEP,
                SoundSource.PLAYERS, 0.9f, 0.8f);
    }

    /** The visual sweep: three sweep particles fanned laterally across the horizontal facing. */
    private static void sweepFx(ServerPlayer player, ServerLevel level) {
        // Forward from yaw uses the game's convention: x = -sin(yaw), z = cos(yaw).
        double yaw = Math.toRadians(player.getYRot());
        double fx = -Math.sin(yaw);    // horizontal forward
        double fz = Math.cos(yaw);
        double px = -fz;               // horizontal perpendicular (the fan axis)
        double pz = fx;
        double y = player.getY(0.65);
        // Three particles one block ahead, offset -0.9, 0 and +0.9 across the facing.
        for (double o : new double[] {-SWEEP_FX_SPREAD, 0.0, SWEEP_FX_SPREAD}) {
            level.sendParticles(ParticleTypes.SWEEP_ATTACK,
                    player.getX() + fx + px * o, y, player.getZ() + fz + pz * o,
                    0, fx, 0, fz, 0);
        }
    }

    /** Hits every other valid enemy inside the reach and aim cone. */
    private static void sweep(ServerPlayer player, ServerLevel level, Vec3 eye, Vec3 look, LivingEntity primary) {
        // cos 70° ≈ 0.342; a direction whose dot with look falls below this is outside the cone.
        double halfCos = Math.cos(Math.toRadians(SWEEP_ARC_HALF));

        // Worked out once per sweep and reused for every target.
        DamageSource src = level.damageSources().playerAttack(player);
        // Derive the damage from the held weapon and the player's attack attribute.
        float damage = MasteryScaling.scaledDamage(
                Dmg.weaponBonus(level, player.getMainHandItem(), primary, src,
                        (float) player.getAttributeValue(Attributes.ATTACK_DAMAGE)),
                player, REAP_BALANCE_KEY);

        // The box only pre-filters; the distance check below trims it to a sphere around the eye.
        AABB box = player.getBoundingBox().inflate(SWEEP_RANGE);
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, box,
                e -> e != player && e != primary && e.isAlive() && e.attackable()
                        && !e.isAlliedTo(player) && Harm.allowed(player, e))) {
            // Aim at the target's mid-height, measured from the eye.
            Vec3 to = e.position().add(0.0, e.getBbHeight() * 0.5, 0.0).subtract(eye);
            double dist = to.length();
            // Under 0.001 would divide by almost zero when normalising.
            if (dist > SWEEP_RANGE || dist < 0.001 || to.scale(1.0 / dist).dot(look) < halfCos) {
                continue;   // outside the reach ring or the aim cone
            }
            // Route through the shared weapon-damage helper.
            boolean hit = Dmg.weaponHurt(e, level, src, damage);
            if (hit) {
                // knockback pushes opposite its given vector, so eye minus target drives the
                // target away from the player.
                e.knockback(SWEEP_KNOCKBACK, eye.x - e.getX(), eye.z - e.getZ());
                Fx.burst(level, ParticleTypes.CRIT,
                        e.position().add(0.0, e.getBbHeight() * 0.5, 0.0), 6, 0.3, 0.1);
            }
        }
    }

    /** The charge of the player's swing that is landing (also read by the warhammer's cleave). */
    static float swingCharge(ServerPlayer player) {
        return SWING_CHARGE.getOrDefault(player.getUUID(), 0f);
    }

    /** A server player's swing begins: its charge is kept before the game resets it for the hit. */
    @SubscribeEvent
    public static void onAttack(AttackEntityEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            SWING_CHARGE.put(player.getUUID(), player.getAttackStrengthScale(0.5f));
        }
    }

    /** Grip while holding, released when the scythe leaves the main hand. */
    @SubscribeEvent
    public static void onTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        UUID id = player.getUUID();
        // Never pose while BetterCombat owns the swing — else we'd replace its animation every tick.
        boolean holding = player.getMainHandItem().getItem() instanceof ReaperScytheItem
                && !BetterCombatCompat.ownsSwing();
        long now = player.level().getGameTime();
        // A reap is running while its end tick is still ahead.
        boolean reaping = REAP_UNTIL.getOrDefault(id, 0L) > now;

        if (holding && !reaping) {
            // add is true only the first time, so the grip starts once, not every tick.
            if (POSED.add(id)) {
                PowerService.playAnimation(player, ANIM_GRIP);
            }
        } else if (!holding) {
            // Stop only if the grip is showing; otherwise there is nothing of ours to stop.
            if (POSED.remove(id)) {
                PowerService.stopAnimation(player);
            }
            // Leaving the main hand also discards any running reap timer.
            REAP_UNTIL.remove(id);
        }
        // reaping && holding: leave the running reap to finish on its own.
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Per-player state is dropped so it can't outlive the session.
        clear(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void onClone(PlayerEvent.Clone event) {
        // The cloned player starts unposed; the next tick replays the grip if the scythe is held.
        clear(event.getEntity().getUUID());
    }

    private static void clear(UUID id) {
        POSED.remove(id);
        REAP_UNTIL.remove(id);
        SWING_CHARGE.remove(id);
    }
}
