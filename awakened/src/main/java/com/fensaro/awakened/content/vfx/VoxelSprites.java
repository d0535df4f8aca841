package com.fensaro.awakened.content.vfx;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

/**
 * Voxel sprite effects spawned as VFX entities.
 *
 * <p>Server-only.
 */
public final class VoxelSprites {

    /**
     * A palette's look: the entity Kinds for the sprite and the inrush, and
     * the two colours they paint with.
     *
     * @param ownerId the effect's owning player (-1 = unowned)
     * @param ownerDim that player's sight-sphere dim
     */
    public record Look(VfxEntity.Kind sprite, VfxEntity.Kind inrush, int color, int color2,
                       int ownerId, float ownerDim) {

        /**
         * Defaults to unowned (-1) at full dim 1.0.
         */
        public Look(VfxEntity.Kind sprite, VfxEntity.Kind inrush, int color, int color2) {
            this(sprite, inrush, color, color2, -1, 1.0F);
        }

        /**
         * Copies the palette with a new owner and dim.
         */
        public Look forOwner(int id, float dim) {
            return new Look(sprite, inrush, color, color2, id, dim);
        }
    }

    /**
     * The stream's two staggered clusters along the ray: stations as fractions
     * of {@code length}, their scales and climbs as multipliers.
     */
    private static final float[] CLUSTER_STATIONS = {0.25F, 0.62F};
    /**
     * CLUSTER_SCALES and CLUSTER_CLIMB are indexed in parallel with CLUSTER_STATIONS and need at
     * least as many entries.
     */
    private static final double[] CLUSTER_SCALES = {0.55, 0.42};
    private static final double[] CLUSTER_CLIMB = {0.45, 0.36};

    /** Lifetime of each stream cluster. */
    public static final int STREAM_CLUSTER_LIFE = 6;
    private static final double BASE_WIDTH = 0.9;

    /** Burst shell lifetime. */
    private static final int BURST_LIFE = 24;

    /** Longer burst shell lifetime for the big tier. */
    private static final int BURST_LIFE_BIG = 32;

    /** Intensity of burst shells. */
    private static final float BURST_INTENSITY = 1.1F;

    /** At and above this radius, the detonation front rolls out beyond the blast. */
    public static final double BIG_RADIUS = 4.0;

    /**
     * The detonation front: {@link #FRONT_RINGS} rings outward to
     * {@code radius ×} {@link #FRONT_REACH_MUL}, each delayed as if reached
     * at {@link #FRONT_SPEED} blocks/tick.
     */
    private static final int FRONT_RINGS = 4;
    private static final double FRONT_REACH_MUL = 1.5;
    private static final double FRONT_SPEED = 1.0;
    /** Ring {@code k} holds {@code FRONT_RING_BASE + FRONT_RING_PER_RING × k} shells. */
    private static final int FRONT_RING_BASE = 2;
    private static final int FRONT_RING_PER_RING = 3;

    /** Satellite shell radius as a fraction of the blast radius. */
    private static final double SATELLITE_SCALE = 0.275;
    /** Lifetime of the front's satellite shells. */
    private static final int SATELLITE_LIFE = 22;

    /** The flight trail — a trailing emission, so SHORT. */
    private static final double TRAIL_SCALE = 0.18;
    private static final double TRAIL_CLIMB = 0.7;
    private static final int TRAIL_LIFE = 6;

    /** The impact flare's size, climb, lifetime and intensity. */
    private static final double FLARE_SCALE = 0.35;
    private static final double FLARE_CLIMB = 0.6;
    private static final int FLARE_LIFE = 6;
    private static final float FLARE_INTENSITY = 1.15F;

    /** The bolt-trail governor: clusters emit at most every this many bolt ticks. */
    public static final int WAKE_INTERVAL = 2;
    /** Climb distance per tick of ground speed covered between emissions. */
    private static final double WAKE_BRIDGE = 1.0;
    /** Per-station skip chance, so the wake never reads as a line. */
    private static final float WAKE_SKIP_CHANCE = 0.15F;
    /** Per-station mote scale jitter. */
    private static final double WAKE_SCALE_MIN = 0.7;
    private static final double WAKE_SCALE_SPAN = 0.8;
    /** Chance a mote is a fat one. */
    private static final float WAKE_FLARE_CHANCE = 0.07F;
    private static final int WAKE_LIFE_MIN = 5;
    private static final int WAKE_LIFE_SPAN = 4;

    /** Inrush spokes per tick. */
    private static final int INRUSH_SPOKES = 8;
    /** Inrush motes' scale and its jitter span. */
    private static final double INRUSH_SCALE = 1.0;
    private static final double INRUSH_SCALE_JITTER = 0.4;
    /** Inrush motes' reach spans {@code [reach × this, reach]}. */
    private static final double INRUSH_RING_MIN = 0.7;
    /** The inrush's lifetime range: slow at progress 0, fast at progress 1. */
    private static final int INRUSH_LIFE_SLOW = 14;
    private static final int INRUSH_LIFE_FAST = 6;
    /** Vertical spread of inrush motes, as a fraction of reach. */
    private static final double INRUSH_HEIGHT = 0.5;

    /** Golden-angle spoke stepping — incommensurate with the tick, so the drift never loops into a spin. */
    private static final double GOLDEN = 2.399963;

    /** Default gather shell scale and lifetime. */
    private static final double GATHER_SCALE = 0.6;
    private static final int GATHER_LIFE = 10;

    /** The knot's climb per unit of scale. */
    private static final double KNOT_CLIMB = 0.6;

    private static final Vec3 UP = new Vec3(0.0, 1.0, 0.0);

    private VoxelSprites() {
    }

    /**
     * Lay the stream's clusters along {@code origin + direction × length} — see
     * {@link #CLUSTER_STATIONS}, scaled by {@code width} relative to the base width.
     */
    public static void stream(ServerLevel level, Vec3 origin, Vec3 dir, double length, double width, Look look) {
        Vec3 d = dir.normalize();
        // Width is relative to 0.9. Example: length 10 and width 1.8 give clusters at 2.5 and 6.2,
        // scales 1.1 and 0.84, climbs 4.5 and 3.6.
        double w = width / BASE_WIDTH;
        for (int i = 0; i < CLUSTER_STATIONS.length; i++) {
            cluster(level,
                origin.add(d.scale(length * CLUSTER_STATIONS[i])),
                CLUSTER_SCALES[i] * w,
                d.scale(length * CLUSTER_CLIMB[i]),
                STREAM_CLUSTER_LIFE,
                1.0F,
                look);
        }
    }

    /** A trailing cluster climbing up and back off the flight direction. */
    public static void trail(ServerLevel level, Vec3 pos, Vec3 velocity, Look look) {
        // A near-zero velocity gives no back direction, so the climb below points straight up.
        Vec3 back = velocity.lengthSqr() < 1e-06 ? Vec3.ZERO : velocity.scale(-1.0).normalize();
        // Mixes half of the back direction with 0.8 up, then sets the length to 0.7.
        Vec3 climb = back.scale(0.5).add(0.0, 0.8, 0.0).normalize().scale(TRAIL_CLIMB);
        cluster(level, pos, TRAIL_SCALE, climb, TRAIL_LIFE, 1.0F, look);
    }

    /**
     * One emission's worth of wake: a randomly skipped station whose climb
     * bridges the distance travelled since the last one, with jittered scale
     * and lifetime.
     */
    public static void wake(ServerLevel level, Vec3 pos, Vec3 velocity, Look look, int intervalTicks) {
        RandomSource random = level.random;
        // 15% of emissions are dropped entirely.
        if (random.nextFloat() < WAKE_SKIP_CHANCE) {
            return;
        }
        double speed = velocity.length();
        // When the mover is stationary, the back direction becomes straight up.
        Vec3 back = speed < 0.001 ? new Vec3(0, 1, 0) : velocity.scale(-1.0 / speed);
        // One station per bridge of ground covered this emission, with a floor for slow motion.
        double bridge = Math.max(0.7, speed * intervalTicks * WAKE_BRIDGE);
        // Example: speed 0.5 over 2 ticks bridges 1.0; speed 0.1 bridges only 0.2, so the 0.7
        // floor applies.
        Vec3 climb = back.scale(bridge).add(0.0, 0.25, 0.0);
        // The scale ranges from 0.126 to 0.27 before any doubling.
        double scale = TRAIL_SCALE * (WAKE_SCALE_MIN + random.nextDouble() * WAKE_SCALE_SPAN);
        // The occasional ember: a fat mote.
        if (random.nextFloat() < WAKE_FLARE_CHANCE) {
            scale *= 2.0;
        }
        // Lifetime is 5..8 ticks.
        int life = WAKE_LIFE_MIN + random.nextInt(WAKE_LIFE_SPAN);
        cluster(level, pos, scale, climb, life, 1.0F, look);
    }

    /** A burst with an upward normal. */
    public static void burst(ServerLevel level, Vec3 center, double radius, Look look) {
        burst(level, center, radius, look, UP);
    }

    /**
     * A burst shell along the given normal. Big-tier blasts (radius
     * ≥ {@link #BIG_RADIUS}) live longer and add a detonation front rolling out
     * to {@code 1.5R}.
     */
    public static void burst(ServerLevel level, Vec3 center, double radius, Look look, Vec3 normal) {
        // A radius of exactly 4.0 already counts as big.
        boolean big = radius >= BIG_RADIUS;
        int life = big ? BURST_LIFE_BIG : BURST_LIFE;
        burstShell(level, center, radius, life, look, normal, 0);
        if (big) {
            detonationFront(level, center, radius, look, normal);
        }
    }

    /**
     * The front: four rings of satellite shells at growing distances, each
     * delayed by its distance so the rings roll outward.
     */
    private static void detonationFront(ServerLevel level, Vec3 center, double radius, Look look, Vec3 normal) {
        RandomSource random = level.random;
        double reach = radius * FRONT_REACH_MUL;
        double satellite = radius * SATELLITE_SCALE;
        for (int k = 1; k <= FRONT_RINGS; k++) {
            // Example: radius 4 gives reach 6, rings at 1.5, 3, 4.5 and 6 with delays 2, 3, 5 and
            // 6, 5 to 14 shells per ring, and 1.1-block satellites.
            double dist = reach * k / FRONT_RINGS;
            int delay = (int) Math.round(dist / FRONT_SPEED);
            int count = FRONT_RING_BASE + FRONT_RING_PER_RING * k;
            // Each ring gets a random phase so that rings do not line up.
            double phase = random.nextDouble() * Math.PI * 2.0;
            for (int i = 0; i < count; i++) {
                // Each shell is jittered by ±0.25 rad around its even spacing.
                double ang = phase + Math.PI * 2.0 * i / count + (random.nextDouble() - 0.5) * 0.5;
                double r = dist * (0.9 + random.nextDouble() * 0.2);
                // Rings are laid in the world XZ plane whatever the normal is.
                Vec3 off = new Vec3(Math.cos(ang) * r, 0.0, Math.sin(ang) * r);
                burstShell(level, center.add(off), satellite, SATELLITE_LIFE, look,
                    normal, delay + random.nextInt(2));
            }
        }
    }

    /** A strike's flare: the sprite leaping skyward. */
    public static void impactFlare(ServerLevel level, Vec3 pos, Look look) {
        cluster(level, pos, FLARE_SCALE, new Vec3(0.0, FLARE_CLIMB, 0.0),
            FLARE_LIFE, FLARE_INTENSITY, look);
    }

    /**
     * Inrush shells swarming from a ring around {@code center} into it. The
     * lifetime shortens as {@code brief} goes from 0 to 1.
     */
    public static void inrush(ServerLevel level, Vec3 center, double reach, int tick, float brief, Look look) {
        RandomSource random = level.random;
        // Brief is clamped to 0..1. Example: 0.5 gives a lifetime of 10.
        int life = Math.round(Mth.lerp(
            Mth.clamp(brief, 0.0F, 1.0F), INRUSH_LIFE_SLOW, INRUSH_LIFE_FAST));
        // The base angle advances by the golden angle each tick.
        double base = tick * GOLDEN;
        for (int i = 0; i < INRUSH_SPOKES; i++) {
            double ang = base + Math.PI * 2.0 * i / INRUSH_SPOKES + (random.nextDouble() - 0.5) * 0.5;
            double r = reach * (INRUSH_RING_MIN + random.nextDouble() * (1.0 - INRUSH_RING_MIN));
            // Height runs from 0.8 below the centre up to reach × 0.5 above that.
            double y = -0.8 + random.nextDouble() * reach * INRUSH_HEIGHT;
            Vec3 pos = center.add(Math.cos(ang) * r, y, Math.sin(ang) * r);
            double scale = INRUSH_SCALE * (0.8 + random.nextDouble() * INRUSH_SCALE_JITTER);
            // The full vector to the centre is passed as the secondary, not normalized.
            inrushShell(level, pos, scale, center.subtract(pos), life, look);
        }
    }

    /** One inrush shell from {@code from} toward {@code center}, at the default size and lifetime. */
    public static void gather(ServerLevel level, Vec3 from, Vec3 center, Look look) {
        gather(level, from, center, GATHER_SCALE, GATHER_LIFE, look);
    }

    /** {@link #gather} at a given size and lifetime. */
    public static void gather(ServerLevel level, Vec3 from, Vec3 center, double scale, int life, Look look) {
        inrushShell(level, from, scale, center.subtract(from), life, look);
    }

    /** The knot: a short-lived cluster at the impact point, climbing with its scale. */
    public static void knot(ServerLevel level, Vec3 pos, double scale, Look look) {
        // The climb is at least 0.6, even when the scale is below 1.
        cluster(level, pos, scale, new Vec3(0.0, KNOT_CLIMB * Math.max(1.0, scale), 0.0),
            FLARE_LIFE, FLARE_INTENSITY, look);
    }

    public static void inrushShell(ServerLevel level, Vec3 pos, double scale, Vec3 toCenter, int lifetime, Look look) {
        Vfx.effect(look.inrush(), pos)
            .scale(scale)
            .secondary(toCenter)
            .color(look.color(), look.color2())
            .lifetime(lifetime)
            .intensity(1.0F)
            .ownerView(look.ownerId(), look.ownerDim())
            .spawn(level);
    }

    public static void cluster(ServerLevel level, Vec3 pos, double scale, Vec3 climb, int lifetime, float intensity, Look look) {
        Vfx.effect(look.sprite(), pos)
            .scale(scale)
            .secondary(climb)
            .color(look.color(), look.color2())
            .lifetime(lifetime)
            .intensity(intensity)
            .ownerView(look.ownerId(), look.ownerDim())
            .spawn(level);
    }

    /**
     * The burst's shell: the sprite with a negative scale (the ring-cloud form,
     * see {@code RingCloudSprite}) along {@code normal}, held back
     * {@code delay} ticks.
     */
    public static void burstShell(ServerLevel level, Vec3 pos, double radius, int lifetime, Look look, Vec3 normal, int delay) {
        Vfx.effect(look.sprite(), pos)
            .scale(-radius)
            .secondary(normal)
            .color(look.color(), look.color2())
            .lifetime(lifetime)
            .intensity(BURST_INTENSITY)
            .delay(delay)
            .ownerView(look.ownerId(), look.ownerDim())
            .spawn(level);
    }

}
