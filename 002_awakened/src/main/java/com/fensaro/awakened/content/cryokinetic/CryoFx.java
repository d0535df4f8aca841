package com.fensaro.awakened.content.cryokinetic;

import com.fensaro.awakened.content.vfx.Vfx;
import com.fensaro.awakened.core.Fx;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

/**
 * Cryokinetic visual language: ice blocks, crystals, glints and cold bursts,
 * built on {@link Vfx} and particle bursts.
 */
public final class CryoFx {

    /** Frost blue — the themeColor's RGB form, for Vfx visuals. */
    static final int FROST = 0x66E0FF;

    private CryoFx() {}

    // ── crystals & glints ──────────────────────────────────────────────────
    /** A scalable crystal effect: drifting snowflakes + a few hard pieces. */
    static void crystals(ServerLevel l, Vec3 p, int count, double spread) {
        Fx.burst(l, ParticleTypes.SNOWFLAKE, p, count, spread, 0.03);
        // At least one hard piece, even when count is under 3; count 60 gives 20.
        Fx.burst(l, ParticleTypes.ITEM_SNOWBALL, p, Math.max(1, count / 3), spread * 0.7, 0.05);
    }

    /** Glints — the icy shimmer that makes cold feel alive. */
    static void glints(ServerLevel l, Vec3 p, int count, double spread) {
        Fx.burst(l, ParticleTypes.END_ROD, p, count, spread, 0.0);
        Fx.burst(l, ParticleTypes.SNOWFLAKE, p, count, spread, 0.0);
    }

    // ── onset / expansion ──────────────────────────────────────────────────
    /** A blast of frost: ice dome, crystal ring, glints, and a glass crack. */
    static void frostBurst(ServerLevel l, Vec3 center, double radius, Vec3 groundAt) {
        Vfx.sphere(l, center, radius * 0.7, FROST, 9);
        Vfx.ring(l, groundAt, radius, FROST, 10);
        // Counts grow with radius and truncate: radius 3.2 gives 19 crystals and 9 glints.
        crystals(l, center, (int) (radius * 6), radius * 0.5);
        glints(l, center, (int) (radius * 3), radius * 0.5);
        Fx.sound(l, center, SoundEvents.GLASS_BREAK, SoundSource.PLAYERS, 1.0F, 0.7F);
        Fx.sound(l, center, SoundEvents.PLAYER_HURT_FREEZE, SoundSource.PLAYERS, 0.7F, 1.2F);
    }

    /** An ice spike rising from {@code groundBase}, {@code height} tall. */
    static void iceSpike(ServerLevel l, Vec3 groundBase, double width, double height) {
        // The block is centered half its height up, so its base sits on groundBase.
        Vfx.block(l, groundBase.add(0, height / 2.0, 0), l.random.nextBoolean()
                ? Blocks.ICE
                : Blocks.PACKED_ICE, width, height, width, 16, 0.0F);
        crystals(l, groundBase.add(0, height * 0.5, 0), 4, width);
    }

    // ── signature breath — a dense frost blast along a cone ────────────────
    /**
     * A concentrated frost blast from {@code eye} along {@code look}: particles
     * spawned and hurled down the cone, widening with distance.
     */
    static void frostBreath(ServerLevel l, Vec3 eye, Vec3 look, double range) {
        // Side axis of the cone; when look is nearly straight up or down the cross product
        // collapses, so the world x axis stands in.
        Vec3 right = look.cross(new Vec3(0, 1, 0));
        if (right.lengthSqr() < 1.0E-4) {
            right = new Vec3(1, 0, 0);
        }
        right = right.normalize();
        // Up is perpendicular to both right and look, so the two offsets spread particles around
        // the look axis.
        Vec3 up = right.cross(look).normalize();
        Vec3 src = eye.subtract(up.scale(0.28)); // breath from below the eyes
        for (int i = 0; i < 16; i++) {
            double t = l.random.nextDouble();
            // One random t both pushes a particle out and widens its spread: from 0.4 blocks with
            // spread 0.12 out to 0.4 + range with spread 0.67.
            double dist = 0.4 + t * range;
            double spread = 0.12 + t * 0.55;
            Vec3 off = right.scale((l.random.nextDouble() * 2 - 1) * spread)
                    .add(up.scale((l.random.nextDouble() * 2 - 1) * spread));
            Vec3 p = src.add(look.scale(dist)).add(off);
            Vec3 vel = look.scale(0.28).add(off.scale(0.04));
            // With a count of 0 the offset arguments act as a velocity scaled by the last
            // argument, so each particle drifts along vel.
            l.sendParticles(ParticleTypes.SNOWFLAKE, p.x, p.y, p.z, 0, vel.x, vel.y, vel.z, 1);
            // Of the 16 samples, 6 also get ash (i = 0, 3, ..., 15) and 4 get snowball pieces (i =
            // 0, 5, 10, 15).
            if (i % 3 == 0) {
                l.sendParticles(
                        ParticleTypes.WHITE_ASH, p.x, p.y, p.z, 0, vel.x * 0.6, vel.y * 0.6, vel.z * 0.6, 1);
            }
            if (i % 5 == 0) {
                // Occasional hard ice flakes thrown down the cone.
                l.sendParticles(ParticleTypes.ITEM_SNOWBALL, p.x, p.y, p.z, 0, vel.x, vel.y, vel.z, 1);
            }
        }
    }

    // ── freeze / shard / glide ───────────────────────────────────────
    /** Encase an entity's {@code width}×{@code height} box in an ice cage. */
    static void encase(ServerLevel l, Vec3 feet, double width, double height, int lifetime) {
        // Padding keeps the cage just outside the entity's own box.
        double w = width + 0.35;
        double h = height + 0.3;
        Vec3 center = feet.add(0, height / 2.0, 0);
        Vfx.block(l, center, Blocks.ICE, w, h, w, lifetime, 0.0F);
        crystals(l, center, 28, w * 0.6);
        glints(l, center, 10, w * 0.6);
        Fx.sound(l, center, SoundEvents.GLASS_PLACE, SoundSource.PLAYERS, 1.3F, 0.6F);
        Fx.sound(l, center, SoundEvents.PLAYER_HURT_FREEZE, SoundSource.PLAYERS, 1.0F, 0.8F);
    }

    /** A shard leaving the hand — a charged glint. */
    static void shardLaunch(ServerLevel l, Vec3 hand) {
        glints(l, hand, 4, 0.2);
        crystals(l, hand, 6, 0.2);
    }

    /** A shard shattering on impact. */
    static void shardImpact(ServerLevel l, Vec3 p) {
        Vfx.sphere(l, p, 0.9, FROST, 7);
        crystals(l, p, 12, 0.5);
        glints(l, p, 5, 0.4);
        Fx.sound(l, p, SoundEvents.GLASS_BREAK, SoundSource.PLAYERS, 0.9F, 1.3F);
    }

    /** A frost trail under a gliding caster. */
    static void iceTrail(ServerLevel l, Vec3 feet) {
        // Centered 0.12 below the feet, the 0.3-tall slab's top sits 0.03 above them.
        Vfx.block(l, feet.add(0, -0.12, 0), Blocks.PACKED_ICE, 1.5, 0.3, 1.5, 18, 0.0F);
        Fx.burst(l, ParticleTypes.SNOWFLAKE, feet.add(0, 0.05, 0), 2, 0.35, 0.0);
    }

    // ── blizzard ───────────────────────────────────────────────────────────
    /** A swirling frost field: swirling snow, ice spikes, ground frost. */
    static void blizzardTick(ServerLevel l, Vec3 center, double radius, long tick) {
        // Swirling snow at mid/upper levels.
        for (int i = 0; i < 30; i++) {
            // Thirty evenly spaced points rotating 0.16 radians per tick.
            double a = (i / 30.0) * Math.PI * 2 + tick * 0.16;
            // i % 5 spreads the points over five rings from 0.4 to 1.0 of the radius; 2.6 to 6.5
            // blocks for the blizzard.
            double r = radius * (0.4 + 0.6 * ((i % 5) / 4.0));
            // Nine height levels 0.55 apart, from 0.2 to 4.6 above center.
            double y = 0.2 + (i % 9) * 0.55;
            Vec3 p = center.add(Math.cos(a) * r, y, Math.sin(a) * r);
            Fx.burst(l, ParticleTypes.SNOWFLAKE, p, 1, 0.15, 0.03);
            if (i % 3 == 0) {
                Fx.burst(l, ParticleTypes.WHITE_ASH, p, 1, 0.18, 0.0);
            }
        }
        // Heavier falling snow through the whole field.
        if (tick % 2 == 0) {
            Fx.burst(l, ParticleTypes.SNOWFLAKE, center.add(0, 0.15, 0), 10, radius * 0.95, 0.0);
        }
        // An occasional ice spike somewhere in the field.
        if (tick % 11 == 0) {
            double a = l.random.nextDouble() * Math.PI * 2;
            // Spikes land between 0.35 and 0.95 of the radius, never at the center.
            double r = radius * (0.35 + l.random.nextDouble() * 0.6);
            iceSpike(
                    l, center.add(Math.cos(a) * r, 0, Math.sin(a) * r), 0.4, 1.3 + l.random.nextDouble());
        }
        // Ground frost crust.
        if (tick % 16 == 0) {
            double a = l.random.nextDouble() * Math.PI * 2;
            double r = l.random.nextDouble() * radius;
            Vfx.block(
                    l, center.add(Math.cos(a) * r, -0.1, Math.sin(a) * r), Blocks.PACKED_ICE, 1.7, 0.3, 1.7,
                    30, 0.0F);
        }
    }

    /** The storm's onset — ice spikes erupt, a frost ring sweeps, then snow. */
    static void blizzardOnset(ServerLevel l, Vec3 center, double radius) {
        // Ten spikes in a ring at 0.8 of the radius, heights cycling 1.4, 1.8, 2.2.
        int n = 10;
        for (int i = 0; i < n; i++) {
            double a = ((double) i / n) * Math.PI * 2;
            iceSpike(
                    l, center.add(Math.cos(a) * radius * 0.8, 0, Math.sin(a) * radius * 0.8), 0.4,
                    1.4 + (i % 3) * 0.4);
        }
        Vfx.ring(l, center.add(0, 0.1, 0), radius, FROST, 16);
        crystals(l, center.add(0, 1.2, 0), 60, radius);
        Fx.burst(l, ParticleTypes.SNOWFLAKE, center.add(0, 0.1, 0), 50, radius, 0.05);
        Fx.sound(l, center, SoundEvents.GLASS_BREAK, SoundSource.PLAYERS, 1.4F, 0.5F);
        Fx.sound(l, center, SoundEvents.PLAYER_HURT_FREEZE, SoundSource.PLAYERS, 1.0F, 0.7F);
    }
}
