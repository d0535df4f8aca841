package com.fensaro.awakened.content.kineticcharger;

import com.fensaro.awakened.content.vfx.Vfx;
import com.fensaro.awakened.content.vfx.VfxEntity;
import com.fensaro.awakened.content.vfx.VoxelSprites;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * What Kinetic-themed abilities draw: thin sugar over the shared voxel verbs carrying
 * {@link KineticTone}.
 */
public final class KineticVoxel {

    private KineticVoxel() {}

    /** How long the wake lives: a minimum plus a random extra span. */
    private static final int WAKE_LIFE_MIN = 6, WAKE_LIFE_SPAN = 3;
    /** How long the delayed burst sprite lives. */
    private static final int BURST_LIFE = 24;

    /** The kinetic look for one caster, offset per caster id. */
    public static VoxelSprites.Look lookFor(ServerPlayer caster, float dim) {
        // The look is offset by the caster's entity id, so two casters get distinct variants at
        // the same dim.
        return KineticTone.LOOK.forOwner(caster.getId(), dim);
    }

    public static void stream(ServerLevel level, Vec3 origin, Vec3 dir,
                              double length, double width) {
        VoxelSprites.stream(level, origin, dir, length, width, KineticTone.LOOK);
    }

    public static void trail(ServerLevel level, Vec3 pos, Vec3 velocity) {
        VoxelSprites.trail(level, pos, velocity, KineticTone.LOOK);
    }

    /**
     * A wake mark: its secondary carries the trajectory backwards
     * ({@code velocity * -interval}) so the client can orient it along the track.
     * Too slow a track gives no usable axis, so nothing is spawned.
     */
    public static void wake(ServerLevel level, Vec3 pos, Vec3 velocity,
                            int interval, double width) {
        Vec3 back = velocity.scale(-interval);
        // Skips any track under 0.1 blocks long, since the squared length is compared to 0.01.
        // Example: velocity 0.02 blocks/tick with interval 4 gives 0.08 blocks (0.0064 squared),
        // so nothing spawns.
        if (back.lengthSqr() < 0.01) return;
        // nextInt(3) returns 0 to 2, so the wake lives 6 to 8 ticks.
        int life = WAKE_LIFE_MIN + level.random.nextInt(WAKE_LIFE_SPAN);
        Vfx.effect(VfxEntity.Kind.KINETIC_WAKE, pos)
                .scale(width)
                .secondary(back)
                .color(0x7B2CBF, 0xC77DFF)
                .lifetime(life)
                .spawn(level);
    }

    public static void burst(ServerLevel level, Vec3 center, double radius) {
        VoxelSprites.burst(level, center, radius, KineticTone.LOOK);
    }

    /** A burst seated on the impacted surface's plane, given by {@code normal}. */
    public static void burst(ServerLevel level, Vec3 center, double radius, Vec3 normal) {
        VoxelSprites.burst(level, center, radius, KineticTone.LOOK, normal);
    }

    /** A burst shell that starts after {@code delay} ticks. */
    public static void burstDelayed(ServerLevel level, Vec3 center, double radius,
                                    Vec3 normal, int delay) {
        // The burst life is a fixed 24 ticks; the delay is passed separately and is not taken out
        // of it.
        VoxelSprites.burstShell(level, center, radius, BURST_LIFE, KineticTone.LOOK,
                normal, delay);
    }

    /**
     * The burst rewound: shards contract toward {@code center}; {@code progress} (0-1)
     * is the live visual blend.
     */
    public static void inrush(ServerLevel level, Vec3 center, double reach,
                              int tick, float progress) {
        VoxelSprites.inrush(level, center, reach, tick, progress, KineticTone.LOOK);
    }

    public static void gather(ServerLevel level, Vec3 from, Vec3 center) {
        VoxelSprites.gather(level, from, center, KineticTone.LOOK);
    }

    /** Gather with explicit scale, lifetime and look. */
    public static void gather(ServerLevel level, Vec3 from, Vec3 center,
                              double scale, int life, VoxelSprites.Look look) {
        VoxelSprites.gather(level, from, center, scale, life, look);
    }

    public static void flare(ServerLevel level, Vec3 pos) {
        VoxelSprites.impactFlare(level, pos, KineticTone.LOOK);
    }

    /** A knot at {@code pos} in the kinetic look. */
    public static void knot(ServerLevel level, Vec3 pos, double scale) {
        knot(level, pos, scale, KineticTone.LOOK);
    }

    public static void knot(ServerLevel level, Vec3 pos, double scale, VoxelSprites.Look look) {
        VoxelSprites.knot(level, pos, scale, look);
    }

    /**
     * An air torus through {@link VfxEntity.Kind#KINETIC_AIR_TORUS}. The secondary slot
     * carries the band, the packed pop/hold clock and the depth.
     */
    public static void airRipple(ServerLevel level, Vec3 pos, Vec3 dir,
                                 double radius, double band, double depth, float intensity,
                                 int delay, int pop, int hold, int fade) {
        // The lifetime counts only hold plus fade; pop travels only inside the packed clock. Hold
        // is floored at 0 and fade at 1, so the torus always lives at least 1 tick. Example: hold
        // 4, fade 6 gives 10 ticks.
        Vfx.effect(VfxEntity.Kind.KINETIC_AIR_TORUS, pos)
                .scale(radius)
                .secondary(new Vec3(band, VfxEntity.packAirTorusClock(pop, hold), depth))
                .along(dir)
                .color(0xF4F4F8, 0xFFFFFF)
                .lifetime(Math.max(0, hold) + Math.max(1, fade))
                .intensity(intensity)
                .delay(delay)
                .spawn(level);
    }
}
