package com.fensaro.awakened.content.pyrokinetic;

import com.fensaro.awakened.content.AwakenedEntities;
import com.fensaro.awakened.content.entity.projectile.KineticProjectile;
import com.fensaro.awakened.core.AwId;
import com.fensaro.awakened.core.Fx;
import com.fensaro.awakened.core.caster.Caster;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * The flame fireball, launched as a {@link KineticProjectile}. It flies under gravity, trails a
 * flame wake, fizzles out in water or after its flight time, and bursts into flame where it lands.
 */
public final class PyroFireball {
    /** The ball's damage type. */
    public static final ResourceKey<DamageType> DAMAGE_TYPE = ResourceKey.create(Registries.DAMAGE_TYPE,
            AwId.of("pyro_fireball"));

    /** Contact slop for the launched ball (see {@link KineticProjectile#setContactRadius}). */
    private static final double CONTACT_RADIUS = 0.35;
    /**
     * The left-arm bit of the fireball's synced visual style: {@code FlameTone.syncByte} fills bits
     * 0-3, this bit marks a ball cast from the left arm. See {@link KineticProjectile#setVisualStyle}.
     */
    public static final int STYLE_LEFT_ARM_BIT = 16;

    private PyroFireball() {
    }

    /**
     * One throw's full tuning: damage, ignition, burst radii (surface and direct hit), flight
     * physics, flight time, and the wake cadence.
     */
    public record Shot(float damage, int igniteSeconds, double burstRadius, double directBurstRadius,
                       float velocity, double gravity, float spread, int maxFlightTicks, int wakeInterval) {
        /** A shot with the default wake interval of 2 ticks. */
        public Shot(float damage, int igniteSeconds, double burstRadius, double directBurstRadius,
                    float velocity, double gravity, float spread, int maxFlightTicks) {
            // The wake defaults to every 2 ticks.
            this(damage, igniteSeconds, burstRadius, directBurstRadius, velocity, gravity, spread, maxFlightTicks,
                    2);
        }

        /** This shot with a different damage. */
        public Shot withDamage(float resolved) {
            // Each with-method returns a copy and leaves the receiver unchanged.
            return new Shot(resolved, igniteSeconds, burstRadius, directBurstRadius, velocity, gravity, spread,
                    maxFlightTicks, wakeInterval);
        }

        /** This shot with a different muzzle velocity. */
        public Shot withVelocity(float resolved) {
            return new Shot(damage, igniteSeconds, burstRadius, directBurstRadius, resolved, gravity, spread,
                    maxFlightTicks, wakeInterval);
        }

        /** This shot at a different wake cadence. */
        public Shot withWakeInterval(int ticks) {
            // The interval is used as a modulus on every flight tick, so it must be at least 1.
            return new Shot(damage, igniteSeconds, burstRadius, directBurstRadius, velocity, gravity, spread,
                    maxFlightTicks, ticks);
        }
    }

    /**
     * Optional per-throw hooks.
     *
     * @param onFlightTick called once per tick in flight (null to skip);
     * @param onImpact     called on detonation with the impact position and face normal (null to skip);
     * @param quietBurst   bursts through {@link PyroFlames#burstSilent} instead of {@link PyroFlames#burst}.
     */
    public record Extras(Consumer<KineticProjectile> onFlightTick,
                         BiConsumer<Vec3, Vec3> onImpact, boolean quietBurst) {
        /** Extras with a normal burst. */
        public Extras(Consumer<KineticProjectile> onFlightTick,
                      BiConsumer<Vec3, Vec3> onImpact) {
            this(onFlightTick, onImpact, false);
        }

        /**
         * Both hooks are null here; every call site checks for null before invoking them.
         */
        public static final Extras NONE = new Extras(null, null, false);
    }

    /**
     * Launches a fireball from {@code origin} along {@code dir} with {@code shot}'s tuning, in the
     * flame color of {@code style}. {@code rightArm} is recorded into the ball's visual style
     * ({@link #STYLE_LEFT_ARM_BIT}).
     */
    public static void launch(Caster caster, Shot shot, Vec3 origin, Vec3 dir, boolean rightArm, FlameTone style) {
        launch(caster, shot, origin, dir, rightArm, style, Extras.NONE);
    }

    /** {@link #launch(Caster, Shot, Vec3, Vec3, boolean, FlameTone)} with per-throw hooks. */
    public static void launch(Caster caster, Shot shot, Vec3 origin, Vec3 dir, boolean rightArm, FlameTone style,
                              Extras extras) {
        ServerLevel level = caster.level();
        KineticProjectile ball = new KineticProjectile(AwakenedEntities.PYRO_FIREBALL.get(), caster.body(), level,
                ItemStack.EMPTY);
        // The visual style packs the tone's syncByte (0..15, bits 0-3) with STYLE_LEFT_ARM_BIT
        // (16, bit 4), so the two never overlap. A right-arm throw leaves bit 4 clear.
        ball.setPos(origin.x, origin.y, origin.z);
        // Tone in bits 0-3, plus the left-arm bit.
        ball.setVisualStyle(style.syncByte() | (rightArm ? 0 : STYLE_LEFT_ARM_BIT));
        ball.configure(shot.damage(), 0f, 0f, 0f);
        ball.setIgnite(shot.igniteSeconds());
        ball.setDamageType(DAMAGE_TYPE);
        ball.setContactRadius(CONTACT_RADIUS);
        ball.setGravity(shot.gravity());
        ball.setCustomDetonation(true);
        ball.setOnDetonateSurface((pos, normal) -> {
            // A direct entity hit uses its own burst radius and adds an impact flare.
            boolean direct = ball.directHit() != null;
            double radius = direct ? shot.directBurstRadius() : shot.burstRadius();
            if (extras.quietBurst()) {
                PyroFlames.burstSilent(level, pos, radius, style, normal);
            } else {
                PyroFlames.burst(level, pos, radius, style, normal);
            }
            // The flare follows the burst and is added only for direct hits.
            if (direct) {
                PyroFlames.impactFlare(level, pos, style);
            }
            // The caller's hook runs last, after the burst and the flare.
            if (extras.onImpact() != null) {
                extras.onImpact().accept(pos, normal);
            }
        });
        // Direct hit: quench and burn sounds at the victim, plus a cue only the throwing player hears.
        ServerPlayer thrower = caster.asPlayer();
        ball.setOnDirectHit(victim -> {
            PyroFlames.sound(level, victim.position(), SoundEvents.FIRE_EXTINGUISH,
                    0.8f, 0.65f, style);
            PyroFlames.sound(level, victim.position(), SoundEvents.PLAYER_HURT_ON_FIRE,
                    0.7f, 1.0f, style);
            // No cue plays when the ball hits its own thrower.
            if (thrower != null && victim != thrower) {
                Fx.soundOnlyFor(thrower, thrower.position(), SoundEvents.FIRECHARGE_USE, SoundSource.PLAYERS,
                        0.4f, 1.7f);
            }
        });
        // Flight: time out, fizzle in water, leave a wake.
        ball.setOnTick(pos -> {
            // The timeout is checked first. With maxFlightTicks 40, the ball is discarded on tick
            // 41 with no fizzle sound and no wake.
            if (ball.tickCount > shot.maxFlightTicks()) {
                ball.discard();
                return;
            }
            // This is checked before the wake, so no wake is drawn once the ball is in water.
            if (ball.isInWater()) {
                PyroFlames.sound(level, pos, SoundEvents.FIRE_EXTINGUISH, 0.9f, 1f, style); // fizzle on water
                ball.discard();
                return;
            }
            // Example: with interval 2 the wake draws on even ticks. The same interval is passed
            // on to the wake.
            if (ball.tickCount % shot.wakeInterval() == 0) {
                PyroFlames.wake(level, pos, ball.getDeltaMovement(), style, shot.wakeInterval());
            }
            // This runs only on ticks where the ball survived the timeout and water checks.
            if (extras.onFlightTick() != null) {
                extras.onFlightTick().accept(ball);
            }
        });
        // All configuration is done before the ball is added to the level.
        ball.shoot(dir.x, dir.y, dir.z, shot.velocity(), shot.spread());
        level.addFreshEntity(ball);
    }
}
