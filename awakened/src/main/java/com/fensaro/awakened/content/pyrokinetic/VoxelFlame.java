package com.fensaro.awakened.content.pyrokinetic;

import com.fensaro.awakened.content.vfx.VfxEntity;
import com.fensaro.awakened.content.vfx.VoxelSprites;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

/**
 * The voxel bank's fire dialect: one VFX surface for the pyro moves, each call dressed in the move's
 * {@link FlameTone}.
 */
public final class VoxelFlame {

    static final double BIG_RADIUS = 4.0;
    static final int WAKE_INTERVAL = 2;

    /**
     * Static helpers only; the class is never instantiated.
     */
    private VoxelFlame() {
    }

    /** The move's tone as a dialect look. */
    private static VoxelSprites.Look look(FlameTone tone) {
        // Each call builds a new Look. The two sprite kinds are always the fire ones, and only the
        // tone's two colours change from move to move.
        return new VoxelSprites.Look(VfxEntity.Kind.FIRE_VOXEL_SPRITE, VfxEntity.Kind.FIRE_VOXEL_INRUSH,
                tone.wireBody(), tone.wireColor2());
    }

    /** A fire stream as sprites along a direction. */
    static void stream(ServerLevel level, Vec3 origin, Vec3 dir, double length, double width, FlameTone tone) {
        VoxelSprites.stream(level, origin, dir, length, width, look(tone));
    }

    /** Glow cubes trailing a moving projectile. */
    static void trail(ServerLevel level, Vec3 pos, Vec3 velocity, FlameTone tone) {
        VoxelSprites.trail(level, pos, velocity, look(tone));
    }

    /** A hot wake, emitted every {@code interval} ticks. */
    static void wake(ServerLevel level, Vec3 pos, Vec3 velocity, FlameTone tone, int interval) {
        // The interval is passed straight to VoxelSprites; this class does no throttling of its
        // own.
        VoxelSprites.wake(level, pos, velocity, look(tone), interval);
    }

    /** Bursts — detonations and pops. */
    static void burst(ServerLevel level, Vec3 center, double radius, FlameTone tone) {
        VoxelSprites.burst(level, center, radius, look(tone));
    }

    /**
     * This is the same burst with a normal handed on to VoxelSprites. The overload without a
     * normal leaves that choice to VoxelSprites.
     */
    static void burst(ServerLevel level, Vec3 center, double radius, FlameTone tone, Vec3 normal) {
        VoxelSprites.burst(level, center, radius, look(tone), normal);
    }

    /** An impact flare over the hit point. */
    static void impactFlare(ServerLevel level, Vec3 pos, FlameTone tone) {
        VoxelSprites.impactFlare(level, pos, look(tone));
    }

    /** A converging stream toward the center. */
    static void inrush(ServerLevel level, Vec3 center, double reach, int tick, float progress, FlameTone tone) {
        VoxelSprites.inrush(level, center, reach, tick, progress, look(tone));
    }

    /** Sprites gathering from a point into the center. */
    static void gather(ServerLevel level, Vec3 from, Vec3 center, FlameTone tone) {
        VoxelSprites.gather(level, from, center, look(tone));
    }

    /** A knot of sprites at a point. */
    static void knot(ServerLevel level, Vec3 pos, double scale, FlameTone tone) {
        VoxelSprites.knot(level, pos, scale, look(tone));
    }
}
