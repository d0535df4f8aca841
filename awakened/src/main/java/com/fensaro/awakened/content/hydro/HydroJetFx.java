/*
 * Builds the server-side visuals for water geysers and tendrils. VFX entities carry what the
 * client should draw in their scale, secondary vector, color, opacity and lifetime, and particle
 * bursts and sounds go out directly. A geyser effect is spawned once with its fuse and eruption
 * lengths, while rumbleTick and eruptTick take step or age counters from their caller. collapse
 * later spawns a second effect of the same geyser kind, told apart by COLLAPSE_MARK in the
 * secondary's Y. Tendril effects squeeze the face normal into one number with packNormal, which
 * unpackNormal reverses; HydroPalette supplies colors and opacities from the wet flag.
 */
package com.fensaro.awakened.content.hydro;

import com.fensaro.awakened.content.vfx.Vfx;
import com.fensaro.awakened.content.vfx.VfxEntity;
import com.fensaro.awakened.core.Fx;

import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** Server-side geyser / tendril VFX payloads and their particle and sound accompaniment. */
public final class HydroJetFx {

    /**
     * Only static members; no instances are made.
     */
    private HydroJetFx() {}

    // === Wire-format constants =================================================================
    public static final int DISSOLVE_MAX = 10;

    /** Ticks the collapse animation takes; the effect lives a few ticks longer. */
    public static final int COLLAPSE_TICKS = 8;

    /** Collapse marker — sent in the secondary's Y in place of the fuse length. */
    public static final double COLLAPSE_MARK = -1.0;

    /**
     * Passed as the tendril effect's scale.
     */
    public static final double TENDRIL_RADIUS = 0.17;

    /** Offset of the tendril anchor from the latched face, along the face normal. */
    public static final double TENDRIL_OFF_FACE = 0.1;

    /** Lifetime of a tendril effect, in ticks. */
    public static final int TENDRIL_TICKS = 15;

    // === Geyser ================================================================================
    /**
     * Spawns the tracked geyser effect. The secondary carries the rider's id in X, the fuse
     * length in Y and the eruption length in Z; the effect lives for fuse + erupt + 1 ticks.
     */
    static VfxEntity geyser(ServerLevel level, Vec3 base, Entity rider, int fuse, int erupt, double power, boolean wet) {
        // The effect sits 0.06 above base; with fuse 20 and erupt 40 it lives 61 ticks, and the
        // rider id goes through idToSecondary so it fits a double.
        return Vfx.effect(VfxEntity.Kind.WATER_GEYSER, base.add(0, 0.06, 0))
                .scale(power)
                .secondary(new Vec3(VfxEntity.idToSecondary(rider.getId()), fuse, erupt))
                .color(HydroPalette.bodyRgb(wet))
                .intensity(HydroPalette.bodyOpacity(wet))
                .lifetime(fuse + erupt + 1)
                .spawnTracked(level);
    }

    /** The rumble before a column bursts: bubbles and splashes growing with each step. */
    static void rumbleTick(ServerLevel level, Vec3 base, int step, int total) {
        // u is the rumble's progress, 0 at step 0; Math.max keeps a total of 0 from dividing by
        // zero. At step 3 of 6, u is 0.5: 6 bubbles with spread 0.55.
        float u = (float) step / Math.max(1, total);
        Vec3 foot = base.add(0, 0.15, 0);
        Fx.burst(level, ParticleTypes.BUBBLE_POP, foot, 3 + step, 0.35 + u * 0.4, 0.02);
        // Splashes come only on odd steps, 4 + step of them, so step 3 gives 7.
        if (step % 2 == 1) {
            Fx.burst(level, ParticleTypes.SPLASH, foot, 4 + step, 0.4 + u * 0.3, 0.05);
        }

        // Block-crack particles from the floor under the column.
        Fx.Floor floor = Fx.floorState(level, base.x, base.y, base.z);
        // Block-crack particles are skipped when floorState finds no floor.
        if (floor != null) {
            double spread = 0.3 + u * 0.35;
            // Integer division makes the count climb every other step (step 5 gives 4). Horizontal
            // spread grows from 0.3 to 0.65 with u while vertical spread stays 0.05.
            level.sendParticles(
                    new BlockParticleOption(ParticleTypes.BLOCK, floor.state()),
                    base.x,
                    floor.topY() + 0.1,
                    base.z,
                    2 + step / 2,
                    spread,
                    0.05,
                    spread,
                    0.08);
        }
    }

    /**
     * Per-tick particles while a geyser erupts: splashes at the crown (or a ring around it when
     * {@code self}), steam for a dry column, and periodic falling water and base splashes.
     */
    static void eruptTick(
            ServerLevel level, Vec3 base, double topY, int age, double power, boolean wet, boolean self) {
        Vec3 crown = new Vec3(base.x, topY, base.z);
        if (self) {
            // A rotating ring of six splashes below the crown; its radius grows with power.
            double out = 1.2 * (0.85 + 0.25 * power) + 0.5;
            Vec3 low = crown.add(0, -1.5, 0);
            for (int i = 0; i < 6; i++) {
                // Six points 60° apart, with the whole ring turning 0.4 radians per tick of age.
                double a = i * (Math.PI / 3) + age * 0.4;
                Fx.burst(
                        level,
                        ParticleTypes.SPLASH,
                        low.add(Math.cos(a) * out, 0, Math.sin(a) * out),
                        2,
                        0.15,
                        0.1);
            }
        } else {
            Fx.burst(level, ParticleTypes.SPLASH, crown, 6, 0.45, 0.12);
            // A dry column puffs smoke at the crown every fourth tick.
            if (!wet && age % 4 == 0) {
                Fx.burst(level, ParticleTypes.WHITE_SMOKE, crown.add(0, 0.3, 0), 2, 0.5, 0.01);
            }
        }

        // Falling water below the crown and splashes at the base, every third tick.
        if (age % 3 == 0) {
            Fx.burst(level, ParticleTypes.FALLING_WATER, crown.add(0, -0.5, 0), 2, 0.7, 0.0);
            Fx.burst(level, ParticleTypes.SPLASH, base.add(0, 0.2, 0), 6, 0.6, 0.06);
        }
    }

    /**
     * The column collapsing. The secondary carries the height to fall from in X (capped at 30),
     * the collapse marker in Y and the rider's id in Z.
     */
    static void collapse(ServerLevel level, Vec3 base, Entity rider, double height, double power, boolean wet) {
        // Same kind as geyser but with the fields reordered: X is the height, capped so 45 becomes
        // 30, and the rider id moves from X to Z. The lifetime is COLLAPSE_TICKS + 3, which is 11
        // ticks.
        Vfx.effect(VfxEntity.Kind.WATER_GEYSER, base.add(0, 0.06, 0))
                .scale(power)
                .secondary(new Vec3(Math.min(30.0, height), COLLAPSE_MARK, VfxEntity.idToSecondary(rider.getId())))
                .color(HydroPalette.bodyRgb(wet))
                .intensity(HydroPalette.bodyOpacity(wet))
                .lifetime(COLLAPSE_TICKS + 3)
                .spawnTracked(level);
    }

    /**
     * A burst of bubbles and splashes at the top of a column (a ring below it when
     * {@code self}), with splash sounds.
     */
    static void burst(ServerLevel level, Vec3 top, double power, boolean self) {
        // Power 1.5 gives r = 1.6. The self ring then has radius 2.08, 1.2 below the top, and the
        // plain burst spreads 1.28 for bubbles and 0.96 for splashes.
        double r = 1.0 + 0.4 * power;
        if (self) {
            Vec3 low = top.add(0, -1.2, 0);
            for (int i = 0; i < 6; i++) {
                double a = i * (Math.PI / 3);
                Fx.burst(
                        level,
                        ParticleTypes.BUBBLE_POP,
                        low.add(Math.cos(a) * r * 1.3, 0, Math.sin(a) * r * 1.3),
                        3,
                        0.2,
                        0.02);
            }
        } else {
            Fx.burst(level, ParticleTypes.BUBBLE_POP, top, 14, r * 0.8, 0.02);
            Fx.burst(level, ParticleTypes.SPLASH, top, 5, r * 0.6, 0.05);
        }
        // Both splash sounds play whichever branch ran.
        Fx.sound(level, top, SoundEvents.PLAYER_SPLASH, SoundSource.PLAYERS, 0.8f, 1.25f);
        Fx.sound(level, top, SoundEvents.PLAYER_SPLASH_HIGH_SPEED, SoundSource.PLAYERS, 0.5f, 1.4f);
    }

    // === Tendrils ==============================================================================
    // The tendril effect carries the caster's id in the secondary's X and the packed face
    // normal in its Y.

    /** Packs each rounded axis (-1..1) as a base-3 digit, offset by one: 1..27. */
    public static double packNormal(Vec3 n) {
        // Up, (0,1,0), packs to 1 + 1 + 3·2 + 9·1 = 17. Rounding snaps a near-axis normal to its
        // axis before packing.
        return 1 + (Math.round(n.x) + 1) + 3 * (Math.round(n.y) + 1) + 9 * (Math.round(n.z) + 1);
    }

    /** Inverse of {@link #packNormal}; out-of-range codes and the zero vector read as up. */
    public static Vec3 unpackNormal(double packed) {
        // 17 gives c = 16, which yields (16 % 3 − 1, 5 % 3 − 1, 1 − 1) = (0, 1, 0).
        int c = (int) Math.round(packed) - 1;
        if (c < 0 || c > 26) {
            return new Vec3(0, 1, 0);
        }
        Vec3 n = new Vec3(c % 3 - 1, (c / 3) % 3 - 1, c / 9 - 1);
        // Code 14 is the zero vector and falls back to up. Diagonal codes such as (1,1,0) are
        // normalized to unit length.
        return n.lengthSqr() < 1e-6 ? new Vec3(0, 1, 0) : n.normalize();
    }

    static void tendril(ServerLevel level, Entity caster, Vec3 latch, Vec3 normal, boolean wet) {
        // The anchor sits TENDRIL_OFF_FACE off the face so it starts clear of the block. Unlike
        // the geyser, this effect is spawned with spawn rather than spawnTracked, and the
        // secondary's Z is left at 0.
        Vfx.effect(VfxEntity.Kind.WATER_TENDRIL, latch.add(normal.scale(TENDRIL_OFF_FACE)))
                .scale(TENDRIL_RADIUS)
                .secondary(new Vec3(VfxEntity.idToSecondary(caster.getId()), packNormal(normal), 0.0))
                .color(HydroPalette.rgb(wet))
                .intensity(HydroPalette.lineOpacity(wet))
                .lifetime(TENDRIL_TICKS)
                .spawn(level);
    }

    /** A tendril latching onto a face: a splash plus a trickle of falling water. */
    static void latch(ServerLevel level, Vec3 at, Vec3 normal, boolean wet) {
        HydroFx.splash(level, at, normal, 0.55, wet);
        // Falling water starts 0.15 out from the face, after the splash.
        Fx.burst(level, ParticleTypes.FALLING_WATER, at.add(normal.scale(0.15)), 3, 0.2, 0);
    }

    /** A short water stream from {@code from} to {@code to}; the secondary carries the offset. */
    static void whip(ServerLevel level, Vec3 from, Vec3 to, boolean wet) {
        // The secondary is the vector from from to to, not the endpoint itself, and the stream
        // lives 6 ticks.
        Vfx.effect(VfxEntity.Kind.WATER_STREAM, from)
                .scale(0.13)
                .secondary(to.subtract(from))
                .color(HydroPalette.rgb(wet))
                .intensity(HydroPalette.lineOpacity(wet))
                .lifetime(6)
                .spawn(level);
    }

}
