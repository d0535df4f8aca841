package com.fensaro.awakened.content.pocket;

import com.fensaro.awakened.content.vfx.Vfx;
import com.fensaro.awakened.content.vfx.VfxEntity;
import com.fensaro.awakened.core.Fx;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * The signature visuals of the Rift power: the gate, the doorway, the Blink's
 * maw and the drop's swallowing maw. Built on {@link Vfx} and plain particles.
 */
public final class RiftFx {

    /** The Rift's violet, shared by all its portals. */
    private static final int RIFT_VIOLET = 0x8A4FFF;

    private RiftFx() {
    }

    /** An upright gate facing {@code yawDeg}. Returns the live entity so the
     *  caller can move it. */
    public static VfxEntity gate(ServerLevel level, Vec3 center, double height,
                                 int lifetimeTicks, float yawDeg) {
        return Vfx.portalTracked(level, center, height, RIFT_VIOLET, lifetimeTicks, yawDeg);
    }

    /** A doorway standing upright on the ground: a curtain of portal dust inside
     *  a frame of reverse-portal specks, centred on {@code base} (the middle of
     *  its floor line), extending {@code halfWidth} to each side and rising
     *  {@code height}. {@code fx} is the horizontal facing. {@code dense} draws
     *  more particles. */
    public static void doorway(ServerLevel level, Vec3 base, Vec3 fx, double halfWidth,
                               double height, boolean dense) {
        // The facing turned 90° in the horizontal plane gives the doorway's width axis. Any Y in
        // fx is ignored.
        Vec3 across = new Vec3(-fx.z, 0, fx.x);
        int ww = dense ? 10 : 6;
        int hh = dense ? 14 : 8;
        Fx.sheet(level, ParticleTypes.PORTAL, base, across, halfWidth, height, ww, hh);

        int frameCount = dense ? 12 : 5;
        // The inclusive bound gives frameCount+1 points per edge: 13 when dense, 6 otherwise.
        // Corners are drawn twice.
        for (int i = 0; i <= frameCount; i++) {
            double y = height * i / frameCount;
            frame(level, base.add(across.scale(-halfWidth)).add(0, y, 0));
            frame(level, base.add(across.scale(halfWidth)).add(0, y, 0));
            // Sweeps from -halfWidth to +halfWidth across the bottom and top edges.
            double x = -halfWidth + 2.0 * halfWidth * i / frameCount;
            frame(level, base.add(across.scale(x)));
            frame(level, base.add(across.scale(x)).add(0, height, 0));
        }
    }

    private static void frame(ServerLevel level, Vec3 point) {
        Fx.burst(level, ParticleTypes.REVERSE_PORTAL, point, 1, 0.02, 0);
    }

    // -- the Blink's Rift Maw --

    private static final int BLINK_TICKS = 16;
    private static final double BLINK_RADIUS = 0.9;

    /** The Rift Maw for the Blink, opened at {@code feet} and facing along the
     *  horizontal travel direction. */
    public static void blinkMaw(ServerLevel level, Vec3 feet, Vec3 travelDir) {
        // atan2(x, z) gives a yaw measured from +Z toward +X, in degrees.
        float yawDeg = (float) Math.toDegrees(Math.atan2(travelDir.x, travelDir.z));
        // A fixed lift above the feet, not scaled to the player's height.
        Vec3 center = feet.add(0, 1.215, 0);
        Vfx.portal(level, center, BLINK_RADIUS, RIFT_VIOLET, BLINK_TICKS, yawDeg);
    }

    /** A flat portal disk; returns the live entity. */
    public static VfxEntity flatMaw(ServerLevel level, Vec3 center, double radius, int lifetime) {
        return Vfx.portalFlatTracked(level, center, radius, RIFT_VIOLET, lifetime);
    }

    /** A one-shot flat portal disk. */
    public static void flatMawFlash(ServerLevel level, Vec3 center, double radius, int lifetime) {
        Vfx.portalFlat(level, center, radius, RIFT_VIOLET, lifetime);
    }

    // -- the swallowing maw --

    /** How long the swallowing maw holds open. */
    public static final int SWALLOW_HOLD_TICKS = 4;
    private static final int SWALLOW_TICKS = 30;

    /**
     * Opens a violet maw around a target of the given size, centred at half its
     * height and facing {@code yawDeg}. Returns the maw's centre for
     * {@link #swallowVanish}.
     */
    public static Vec3 swallowOpen(ServerLevel level, Vec3 origin, double width,
                                   double depth, float yawDeg) {
        double radius = mawRadius(width, depth);
        // Centre sits at half of depth, the value used here as the target's height.
        Vec3 center = origin.add(0, depth * 0.5, 0);
        Vfx.portal(level, center, radius, RIFT_VIOLET, SWALLOW_TICKS, yawDeg);
        Fx.sound(level, origin, SoundEvents.PORTAL_TRIGGER, SoundSource.PLAYERS, 0.40f, 0.75f);
        return center;
    }

    /**
     * A burst of the maw's own dust at its centre as the target vanishes.
     */
    public static void swallowVanish(ServerLevel level, Vec3 floor, double width,
                                     double depth) {
        double radius = mawRadius(width, depth);
        // The spread grows with the maw radius, so larger targets scatter dust wider.
        Fx.burst(level, ParticleTypes.PORTAL, floor, 90, radius * 0.55, 0.9);
        Fx.burst(level, ParticleTypes.REVERSE_PORTAL, floor, 45, radius * 0.45, 0.4);
        Fx.sound(level, floor, SoundEvents.PORTAL_TRAVEL, SoundSource.PLAYERS, 0.4f, 0.9f);
        Fx.sound(level, floor, SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, 0.5f, 0.7f);
    }

    private static double mawRadius(double width, double depth) {
        // A 0.6 wide, 1.95 tall target gives max(0.45, 0.819) = 0.819. A 0.3 by 0.3 target gives
        // 0.225, clamped up to 0.5. Results never exceed 4.0.
        return Mth.clamp(Math.max(width * 0.75, depth * 0.42), 0.5, 4.0);
    }
}
