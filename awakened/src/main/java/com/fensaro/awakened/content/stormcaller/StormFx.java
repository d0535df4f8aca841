package com.fensaro.awakened.content.stormcaller;

import com.fensaro.awakened.content.vfx.Vfx;
import com.fensaro.awakened.content.vfx.VfxEntity;
import com.fensaro.awakened.core.Fx;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

/**
 * Stormcaller visuals, built on the shared primitives — {@link Vfx} volumes (arcs, rings, spheres, domes) and
 * {@link Fx} particle bursts (sparks). Purely visual; no damage is dealt here.
 */
public final class StormFx {
    /** The electric blue shared by every storm volume. */
    static final int ARC = 0x8FD0FF;

    private StormFx() {
    }

    /** Electric spark burst. */
    static void sparks(ServerLevel l, Vec3 p, int count, double spread) {
        Fx.burst(l, ParticleTypes.ELECTRIC_SPARK, p, count, spread, 0.06);
    }

    /** A beam from {@code a} to {@code b} as one arc volume. */
    static void beam(ServerLevel l, Vec3 a, Vec3 b) {
        // The secondary vector is the offset from a to b, not b itself.
        Vfx.effect(VfxEntity.Kind.ARC, a)
                .scale(0.06)
                .secondary(b.subtract(a))
                .color(ARC, 0xFFFFFF)
                .lifetime(4)
                .intensity(0.7f)
                .spawn(l);
        sparks(l, b, 5, 0.15); // sparks at the struck end
    }

    /** Strike impact: a ground ring (at least 1.4 wide) and sparks scaled by the radius. */
    static void strikeImpact(ServerLevel l, Vec3 pos, double radius) {
        // The floor of 1.4 keeps a visible ring even for a zero-radius strike; for radius 2.5 that
        // gives a 2.5 ring and 22 sparks spread over 1.25.
        Vfx.ring(l, pos.add(0, 0.1, 0), Math.max(radius, 1.4), ARC, 10);
        sparks(l, pos.add(0, 0.2, 0), (int) (12 + radius * 4), Math.max(radius * 0.5, 0.4));
    }

    /** A charging orb that grows with {@code f}, with sparks. */
    static void chargeOrb(ServerLevel l, Vec3 pos, float f) {
        // Scale runs from 0.25 at f = 0 to 0.8 at f = 1.
        Vfx.effect(VfxEntity.Kind.SPHERE, pos)
                .scale(0.25 + f * 0.55)
                .color(ARC, 0xFFFFFF)
                .lifetime(4)
                .intensity(0.8f)
                .spawn(l);
        sparks(l, pos, 3, 0.3);
    }

    /** A ground ring marking an aimed area. */
    static void aimRing(ServerLevel l, Vec3 center, double radius) {
        Vfx.ring(l, center.add(0, 0.1, 0), radius, ARC, 8);
    }

    /** A storm dome hanging {@code height} above {@code center}. */
    static void stormDome(ServerLevel l, Vec3 center, double radius, double height) {
        // The dome center is lifted by height above the ground point.
        Vfx.dome(l, center.add(0, height, 0), radius, ARC, 30);
    }
}
