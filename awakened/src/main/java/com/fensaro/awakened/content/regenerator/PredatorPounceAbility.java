package com.fensaro.awakened.content.regenerator;

import com.fensaro.awakened.core.Foes;
import com.fensaro.awakened.core.Fx;
import com.fensaro.awakened.core.Harm;
import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.progression.AbilityScaling;
import com.fensaro.awakened.core.progression.MasteryReason;
import com.fensaro.awakened.core.progression.MasteryScaling;
import com.fensaro.awakened.core.progression.MasterySystem;

import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Leap along the look direction. Fall distance is reset while airborne; on
 * landing (or after the airborne cap) a slam claws every allowed living foe
 * within a 3.6 block radius, knocks it back, weakens it and heals the user
 * per foe hit.
 */
public final class PredatorPounceAbility extends RegenAbility {
    private static final int UNLOCK = 3;

    /** Launch speed (blocks/tick) along the look direction. */
    private static final double SPEED = 1.425;
    private static final double LIFT = 0.62;
    /** Minimum airborne ticks before touching ground counts as landing. */
    private static final int MIN_AIR_TICKS = 3;
    /** Airborne safety cap; the slam triggers after this many ticks regardless. */
    private static final int MAX_AIR_TICKS = 30;

    private static final double SLAM_RADIUS = 3.6;
    private static final float DAMAGE = 10.0f;
    private static final float HEAL_PER_FOE = 3.0f;
    /** Knockback strength applied to slammed foes. */
    private static final double KNOCKBACK = 0.7;
    /** Duration of the weakness applied by the slam. */
    private static final int WEAKNESS_TICKS = 100;

    /** Player id → ticks airborne. */
    private final Map<UUID, Integer> airborne = activeState();

    public PredatorPounceAbility() {
        // The stamina cost of 16 is passed inline instead of as a constant.
        super("predator_pounce", 16.0f, UNLOCK);
    }

    @Override
    public AbilityScaling scalingInfo() {
        return AbilityScaling.of().damage(10.0)
                .build();
    }

    @Override
    public boolean requiresFootingWhenRealistic() {
        return true;
    }

    @Override
    public boolean activate(ServerPlayer player) {
        // Launch along the look direction with at least LIFT upward speed.
        final Vec3 look = player.getLookAngle();
        // The launch always rises by at least LIFT. Looking level gives 0.62; looking up with
        // look.y 0.8 gives 1.14. Looking down still launches upward.
        final double vy = Math.max(LIFT, look.y * SPEED);
        player.setDeltaMovement(look.x * SPEED, vy, look.z * SPEED);
        player.hurtMarked = true;
        player.resetFallDistance();
        // Reactivating mid-air restarts the airborne count at 0.
        airborne.put(player.getUUID(), 0);

        PowerService.playAnimation(player, "predator_pounce");
        Fx.burst(player.level(), ParticleTypes.CRIT,
                player.position().add(0, 0.2, 0), 12, 0.4, 0.05);
        Fx.sound(player.level(), player.position(),
                SoundEvents.RAVAGER_ATTACK, SoundSource.PLAYERS, 0.9f, 1.4f);
        player.swing(InteractionHand.MAIN_HAND);
        return true;
    }

    @Override
    public void serverTick(ServerPlayer player) {
        final Integer ticks = airborne.get(player.getUUID());
        if (ticks == null) {
            return;
        }
        final ServerLevel level = player.level();
        // Reset every tick so the landing deals no accumulated fall damage.
        player.resetFallDistance(); // no fall damage until the slam
        Fx.burst(level, ParticleTypes.CRIT,
                player.position().add(0, 0.5, 0), 2, 0.2, 0.01);

        final int elapsed = ticks + 1;
        // The minimum keeps the launch tick, still on the ground, from counting as a landing. The
        // earliest slam is on the third tick and the latest on the thirtieth.
        final boolean land = (elapsed >= MIN_AIR_TICKS && player.onGround())
                || elapsed >= MAX_AIR_TICKS;
        if (!land) {
            airborne.put(player.getUUID(), elapsed);
            return;
        }
        // The entry is removed before slamming, so each pounce slams exactly once.
        airborne.remove(player.getUUID());
        PowerService.playAnimation(player, "predator_pounce_land");
        slam(player, level);
    }

    private void slam(ServerPlayer player, ServerLevel level) {
        final Vec3 center = player.position();
        final float damage = MasteryScaling.scaledDamage(DAMAGE, player, balanceKey());
        int hurt = 0;
        LivingEntity threat = null;
        // The inflated box is a cube. The distance test trims it to a 3.6 block sphere measured
        // from the user's feet to each foe's position.
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                player.getBoundingBox().inflate(SLAM_RADIUS),
                e -> e != player && e.isAlive()
                        && e.distanceToSqr(center) <= SLAM_RADIUS * SLAM_RADIUS
                        && Harm.allowed(player, e))) {
            clawHit(player, e, damage);
            Harm.knockback(player, e, KNOCKBACK, center.x - e.getX(), center.z - e.getZ());
            Harm.effect(player, e, new MobEffectInstance(MobEffects.WEAKNESS, WEAKNESS_TICKS, 0, false, true));
            hurt++;
            // Mastery is credited once per slam, using the first foe that Foes counts. If none
            // counts, threat is still null when it is passed on.
            if (threat == null && Foes.counts(player, e)) {
                threat = e;
            }
        }
        if (hurt > 0) {
            // Healing scales with foes hit. For example, four foes give 12 health.
            player.heal(HEAL_PER_FOE * hurt);
            MasterySystem.award(player, MasteryReason.HIT, threat);
        }
        Fx.burst(level, ParticleTypes.EXPLOSION, center.add(0, 0.2, 0), 1, 0, 0);
        Fx.burst(level, ParticleTypes.CRIT, center.add(0, 0.2, 0), 30, 1.8, 0.2);
        Fx.burst(level, ParticleTypes.SWEEP_ATTACK, center.add(0, 0.4, 0), 2, 0.5, 0);
        Fx.sound(level, center, SoundEvents.RAVAGER_ROAR, SoundSource.PLAYERS, 1.0f, 1.2f);
        Fx.sound(level, center, SoundEvents.PLAYER_ATTACK_STRONG, SoundSource.PLAYERS, 1.0f, 0.7f);
    }
}
