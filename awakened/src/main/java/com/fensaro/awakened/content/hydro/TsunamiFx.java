/*
 * Turns the tsunami's charge, size and direction into particles, shakes and sounds for four
 * moments: every tick of the pour, the release, every step of the rolling wave and the final
 * crash. Sizes come from TsunamiAbility's static helpers with the same charge and growth values,
 * so the visuals line up with the hit area. The pour cue spreads its particle counts with a random
 * rounding step, and the periodic beats are paced by the caller's tick counter.
 */
package com.fensaro.awakened.content.hydro;

import com.fensaro.awakened.content.vfx.Vfx;
import com.fensaro.awakened.content.vfx.VfxEntity;
import com.fensaro.awakened.core.Fx;
import com.fensaro.awakened.core.Terrain;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

/** [TsunamiAbility]'s presentation: the held pour, the release, the rolling wave and its crash,
 * with their sounds. Everything here reads the parent's charge and directions and only draws
 * particles and plays sounds; it never decides hits, pacing, or state. */
public final class TsunamiFx {

    public static final int COLLAPSE_TICKS = 20;

    /** The pour wall's height at zero charge. */
    private static final float WALL_ANKLE = 0.3f;

    private TsunamiFx() {}

    /** How far in front of the caster the pour wall stands for a given charge. */
    public static float wallDist(float charge) {
        // The wall stands further out for bigger charges: 2.2 + 0.2 × 4 = 3.0 blocks at zero
        // charge, and 2.2 + 2.8 = 5.0 at full.
        return 2.2f + 0.2f * TsunamiAbility.height(charge);
    }

    /** The pour wall's height: from [#WALL_ANKLE] up to the tunable fraction of the wave's height. */
    public static float wallHeight(float charge) {
        float c = Mth.clamp(charge, 0f, 1f);
        // Charge is clamped first, so out-of-range values cannot stretch the wall. Zero charge
        // gives the 0.3 ankle height, and full charge gives 14 times the tunable fraction.
        return Mth.lerp(c, WALL_ANKLE, TsunamiAbility.height(c) * TsunamiAbility.wallHeightFraction());
    }

    /** Size multiplier of the pour wall for a wet caster. */
    public static float pourSize(boolean wet) {
        return wet ? TsunamiAbility.WET_SIZE : 1f;
    }

    /** The pour cue, played every charge tick from [TsunamiAbility#tickCharge]. The wall in front
     * of the caster grows taller and wider, sprays more and shakes harder as the charge builds.
     * Pure particles and sounds. `tick` paces the periodic beats. */
    static void pourTick(ServerPlayer player, Vec3 fwd, float charge, int tick) {
        net.minecraft.server.level.ServerLevel level = player.level();
        float size = pourSize(HydroVisual.of(player).wet());
        Vec3 wall = player.position().add(fwd.scale(wallDist(charge)));
        Vec3 side = new Vec3(-fwd.z, 0, fwd.x);
        RandomSource random = level.random;
        // Three quarters of the crest's half-width; at full charge on a dry cast that is 14 × 0.75
        // = 10.5.
        double half = TsunamiAbility.halfWidth(charge) * 0.75 * size;
        double top = wallHeight(charge) * size;
        float spray = TsunamiAbility.spray();

        // the wall's own churn climbs as the charge does
        int lips = chance(random, spray * (0.3f + 2.7f * charge * charge));
        for (int i = 0; i < lips; i++) {
            Vec3 lip = wall.add(side.scale((random.nextDouble() * 2 - 1) * half)).add(0, top * 0.95, 0);
            Fx.burst(level, ParticleTypes.SPLASH, lip, 2 + (int) (4 * charge), 0.3 + 0.3 * charge, 0.05 + 0.2 * charge);
            Fx.burst(level, ParticleTypes.FALLING_WATER, lip.add(fwd.scale(0.4)), 1 + (int) (3 * charge), 0.4, 0);
        }
        // Splashes at the wall's base: on average 0.4 per tick at zero charge, 2.0 at full,
        // scattered wider and further back toward the caster as charge grows.
        int feet = chance(random, spray * (0.4f + 1.6f * charge));
        for (int i = 0; i < feet; i++) {
            Vec3 foot = wall.add(side.scale((random.nextDouble() * 2 - 1) * (half + 1.5 * charge)))
                    .subtract(fwd.scale(0.6 + 1.5 * charge * random.nextDouble()));
            Fx.burst(level, ParticleTypes.SPLASH, foot.add(0, 0.2, 0), 3, 0.4, 0.06 + 0.06 * charge);
        }
        // the wall splashes as it builds — slow at first, more often near the top
        int every = Math.round(Mth.lerp(charge, 20f, 8f));
        if (tick % every == 0) {
            HydroFx.sound(level, wall, SoundEvents.PLAYER_SPLASH_HIGH_SPEED, 0.4f + 0.8f * charge, 0.5f);
        }
        // The first moments of charging stay nearly still; the shake grows as the charge builds.
        if (tick % 4 == 0) {
            // Every fourth tick, the two size arguments rise from 8 and 0.004 at zero charge to 24
            // and 0.074 at full; the second grows with charge squared, so early shakes stay faint.
            Fx.shake(level, wall, 8f + 16f * charge, 0.004f + 0.07f * charge * charge, 0, 6);
        }
    }

    /** Rounds a smooth fractional particle budget to a whole count, carrying the fraction as the
     * chance of one more — so the count grows steadily instead of in stairsteps. */
    private static int chance(RandomSource random, float n) {
        int whole = (int) n;
        // Example: 2.3 gives 2, plus a third with a 30% chance, so the average stays at 2.3.
        return whole + (random.nextFloat() < n - whole ? 1 : 0);
    }

    /** The wave leaving the caster: the travelling wave visual, a splash where the pour wall
     * stood, and spray along its crest. */
    static void release(net.minecraft.server.level.ServerLevel level, Vec3 origin, Vec3 fwd, float charge, float grow, boolean wet) {
        // Uses the same reach × grow as the Wave, so the visual's lifetime matches the wave's
        // travel; a reach of 20 lives 19 + 20 = 39 ticks.
        float reach = TsunamiAbility.reach(charge) * grow;
        // The travelling wave visual, living a little longer than the wave takes to reach its end.
        Vfx.effect(VfxEntity.Kind.WATER_WAVE, origin)
                .orient(Vfx.yawAlong(fwd), 0f)
                .scale(TsunamiAbility.halfWidth(charge) * grow)
                .secondary(new Vec3(charge, grow, 0))
                .color(HydroPalette.bodyRgb(wet))
                .intensity(HydroPalette.bodyOpacity(wet))
                .lifetime(Mth.ceil(TsunamiAbility.travelTicks(reach)) + 20)
                .spawn(level);
        // Splash on the floor where the pour wall stood.
        Vec3 wall = origin.add(fwd.scale(wallDist(charge)));
        // A short floor search, 2 up and 3 down. If no floor is found, the caster's height is
        // used.
        double floor = Terrain.floorNear(level, wall.x, wall.z, origin.y, 2, 3, true);
        Vec3 base = new Vec3(wall.x, Double.isNaN(floor) ? origin.y : floor, wall.z);
        Vec3 up = new Vec3(0, 1, 0);
        Vec3 side = new Vec3(-fwd.z, 0, fwd.x);
        HydroFx.splash(level, base, up, 0.9 + 0.7 * charge, wet);
        HydroFx.impactRing(level, base, up, 2.5 + 4.0 * charge, wet);
        double half = TsunamiAbility.halfWidth(charge) * 0.75 * grow;
        double top = wallHeight(charge) * grow;
        // Bursts every 2 blocks across the wall; with a half-width of 10.5, that is 11 points from
        // -10.5 to 9.5.
        for (double w = -half; w <= half; w += 2.0) {
            Vec3 lip = base.add(side.scale(w)).add(0, top, 0);
            Fx.burst(level, ParticleTypes.SPLASH, lip, 6, 0.5, 0.15);
            Fx.burst(level, ParticleTypes.FALLING_WATER, lip.add(fwd.scale(0.8)), 3, 0.5, 0);
        }
        HydroFx.sound(level, base, SoundEvents.GENERIC_SPLASH, 2f, 0.5f);
        HydroFx.sound(level, base, SoundEvents.PLAYER_SPLASH_HIGH_SPEED, 2f, 0.6f);
        // The shake is sized by the grown reach, so longer waves are felt further away.
        Fx.shake(level, origin, 20 + reach * 0.5, 0.08f + 0.1f * charge, 2, 10);
    }

    /** The rolling wave's per-tick effects: spray off the crest, water falling from the lip, a
     * splash at the toe, and a periodic splash sound and shake. */
    static void wake(net.minecraft.server.level.ServerLevel level, Vec3 head, Vec3 fwd, Vec3 side, double halfWidth, double height, double floorY, int tick, boolean wet) {
        RandomSource random = level.random;
        // Spray off the crest.
        int spray = 2 + (int) (halfWidth * 0.5);
        for (int i = 0; i < spray; i++) {
            double w = (random.nextDouble() * 2 - 1) * halfWidth * 0.85;
            Vec3 crest = head.add(side.scale(w)).add(fwd.scale(height * 0.15));
            Fx.burst(level, ParticleTypes.SPLASH, new Vec3(crest.x, floorY + height * 1.02, crest.z), 2, 0.3, 0.1);
        }
        // Water falling off the overturning lip.
        int falls = 1 + (int) (halfWidth / 4.0);
        for (int i = 0; i < falls; i++) {
            double w = (random.nextDouble() * 2 - 1) * halfWidth * 0.8;
            Vec3 lip = head.add(side.scale(w)).add(fwd.scale(height * 0.4));
            Fx.burst(level, ParticleTypes.FALLING_WATER, new Vec3(lip.x, floorY + height * 0.7, lip.z), 3, 0.5, 0);
        }
        // The leading edge throwing, just ahead of the face.
        double w = (random.nextDouble() * 2 - 1) * halfWidth * 0.8;
        // The toe sits 0.6 × height ahead of the front, capped at 8, so a height of 14 lands at 8
        // rather than 8.4.
        Vec3 toe = head.add(side.scale(w)).add(fwd.scale(Math.min(height * 0.6, 8)));
        Vec3 at = new Vec3(toe.x, floorY + 0.3, toe.z);
        Fx.burst(level, ParticleTypes.SPLASH, at, 5, 0.5, 0.1);
        // A periodic splash on top of the wave's looping roar.
        if (tick % 18 == 1) {
            HydroFx.sound(level, head, SoundEvents.PLAYER_SPLASH_HIGH_SPEED, (float) (1.0 + height * 0.05), 0.45f + 0.1f * random.nextFloat());
        }
        // A light shake every 6 ticks, sized by the crest width plus 10.
        if (tick % 6 == 0) Fx.shake(level, head, halfWidth + 10, 0.05f, 0, 6);
    }

    /** The crest crashing where the wave ends. */
    static void crash(net.minecraft.server.level.ServerLevel level, Vec3 head, Vec3 fwd, double halfWidth, double height, double floorY, boolean wet) {
        // The crash lands a little past the final front, at 0.4 × height ahead but never more than
        // 5 blocks.
        Vec3 at = new Vec3(head.x, floorY, head.z).add(fwd.scale(Math.min(height * 0.4, 5)));
        Vec3 up = new Vec3(0, 1, 0);
        HydroFx.splash(level, at, up, 1.6, wet);
        HydroFx.impactRing(level, at, up, halfWidth, wet);
        Vec3 side = new Vec3(-fwd.z, 0, fwd.x);
        // Splashes every 3 blocks across 80% of the crest, lifted 0.8 above the floor.
        for (double w = -halfWidth * 0.8; w <= halfWidth * 0.8; w += 3.0) {
            Fx.burst(level, ParticleTypes.SPLASH, at.add(side.scale(w)).add(0, 0.8, 0), 5, 0.8, 0.2);
        }
        HydroFx.sound(level, at, SoundEvents.GENERIC_SPLASH, 2f, 0.55f);
        HydroFx.sound(level, at, SoundEvents.PLAYER_SPLASH_HIGH_SPEED, 1.6f, 0.5f);
        Fx.shake(level, at, halfWidth + 14, 0.1f, 2, 10);
    }

}
