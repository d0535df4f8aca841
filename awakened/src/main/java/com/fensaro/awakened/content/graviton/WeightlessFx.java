package com.fensaro.awakened.content.graviton;

import com.fensaro.awakened.content.AwakenedSounds;
import com.fensaro.awakened.content.vfx.BlockFxEntity;
import com.fensaro.awakened.content.vfx.Vfx;
import com.fensaro.awakened.core.BlockCracks;
import com.fensaro.awakened.core.Fx;
import com.fensaro.awakened.core.Lab;
import com.fensaro.awakened.core.LoopSound;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Visual and sound effects for the weightless zone: the cast (dust pillars across the floor,
 * an edge ring, floor chips levitating and later dropping), the ongoing field particles and
 * hum, and the effects on lifted and dropping entities.
 *
 * Every chip is a {@link BlockFxEntity} so it renders as the floor block it was taken from.
 */
final class WeightlessFx {

    private static final DustParticleOptions STREAK =
            Fx.dust(0x1E1512, 1.8F);
    private static final DustParticleOptions DRIFT =
            Fx.dust(0xFFE2C4, 0.7F);

    // Inner chip count; halved when the zone is crowded.
    private static final Lab.Value CHIPS =
            Lab.SERVER.def("graviton.weightless.chips", 14, 0, 32, 1);
    // Chip size range.
    private static final Lab.Value CHIP_MIN =
            Lab.SERVER.def("graviton.weightless.chip.min", 0.22, 0.05, 1.0, 0.01);
    private static final Lab.Value CHIP_MAX =
            Lab.SERVER.def("graviton.weightless.chip.max", 0.50, 0.05, 1.0, 0.01);
    // Chip rise heights as shares of the body rise: the smallest chips rise toward the high
    // share, the largest toward the low share.
    private static final Lab.Value CHIP_RISE_LOW =
            Lab.SERVER.def("graviton.weightless.chip.rise_low_share", 0.24, 0.0, 1.5, 0.01);
    private static final Lab.Value CHIP_RISE_HIGH =
            Lab.SERVER.def("graviton.weightless.chip.rise_high_share", 1.12, 0.0, 1.5, 0.01);
    private static final Lab.Value CHIP_RISE_TICKS =
            Lab.SERVER.def("graviton.weightless.chip.rise_ticks", 20, 1, 60, 1);

    // Ring of chips at the zone's edge, orbiting the center.
    private static final Lab.Value EDGE_CHIPS =
            Lab.SERVER.def("graviton.weightless.edge.chips", 12, 0, 32, 1);
    private static final Lab.Value EDGE_SIZE =
            Lab.SERVER.def("graviton.weightless.edge.size", 0.26, 0.05, 1.0, 0.01);
    private static final Lab.Value EDGE_ORBIT =
            Lab.SERVER.def("graviton.weightless.edge.orbit", 0.02, 0.0, 0.20, 0.005);
    private static final Lab.Value DUST_PILLARS =
            Lab.SERVER.def("graviton.weightless.cast.dust", 24, 0, 64, 1);

    // Downward speed of the chips when they drop.
    private static final Lab.Value DROP_VEL =
            Lab.SERVER.def("graviton.weightless.chip.drop_vel", 0.50, 0.0, 2.0, 0.05);
    // Zone hum; volume and pitch fall off during the final warning ticks.
    private static final Lab.Value HUM_VOLUME =
            Lab.SERVER.def("graviton.weightless.hum.volume", 0.70, 0.0, 1.0, 0.05);
    private static final Lab.Value HUM_PITCH =
            Lab.SERVER.def("graviton.weightless.hum.pitch", 1.0, 0.5, 2.0, 0.05);

    // Share of the hum pitch lost by the end of the warning.
    private static final float HUM_SAG = 0.30F;

    // Ticks a chip lives past the drop.
    private static final int CHIP_AFTER_DROP = 40;

    private static final String DROP_CRACKS = "weightless_drop";

    private WeightlessFx() {
    }

    /**
     * The cast: dust pillars over the zone's floor, the edge ring, the levitating chips, and
     * the cast sound plus the centre floor's break sound.
     */
    static void cast(ServerLevel level, Vec3 center, double radius, double bodyRise,
            int dropAt, boolean crowded) {
        int pillars = DUST_PILLARS.getI();
        for (int i = 0; i < pillars; i++) {
            double a = level.random.nextDouble() * Math.PI * 2.0;
            // The square root spreads points evenly over the disc's area; a plain random distance
            // would bunch them at the center.
            double d = radius * Math.sqrt(level.random.nextDouble());
            double px = center.x + Math.cos(a) * d;
            double pz = center.z + Math.sin(a) * d;
            Fx.Floor floor = floorNear(level, px, center.y, pz);
            if (floor != null) {
                level.sendParticles(
                        new BlockParticleOption(ParticleTypes.DUST_PILLAR, floor.state()),
                        px, floor.topY() + 0.05, pz, 0, 0.0, 1.0, 0.0, 0.25 + level.random.nextDouble() * 0.15);
            }
        }
        Fx.Floor centreFloor = floorNear(level, center.x, center.y, center.z);
        Vfx.ring(level, center.add(0.0, 0.05, 0.0), radius, 0xFFE2C4, 12);

        chips(level, center, radius, bodyRise, dropAt, crowded);

        Fx.sound(level, center, AwakenedSounds.WEIGHTLESS_CAST.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
        if (centreFloor != null) {
            Fx.sound(level, center, centreFloor.state().getSoundType().getBreakSound(),
                    SoundSource.PLAYERS, 0.5F, 1.4F);
        }
    }

    /**
     * Spawns the inner chips at random spots inside the zone, each with its own size, rise
     * and spin, and the edge ring of chips that orbit the center together.
     */
    private static void chips(ServerLevel level, Vec3 center, double radius, double bodyRise,
            int dropAt, boolean crowded) {
        int inner = CHIPS.getI();
        int edge = EDGE_CHIPS.getI();
        if (crowded) {
            // Integer halving rounds down: 13 becomes 6, and 1 becomes 0.
            inner /= 2;
            edge /= 2;
        }
        double min = CHIP_MIN.get();
        // Max is lifted to at least min so the size range can never be inverted when the two
        // settings cross.
        double max = Math.max(min, CHIP_MAX.get());
        int riseTicks = CHIP_RISE_TICKS.getI();
        // rl holds the high share and rh the low one, so the smallest chips (w = 0) get rl and the
        // largest (w = 1) get rh. With a body rise of 2, rl is 2.24 and rh is 0.48.
        double rl = CHIP_RISE_HIGH.get() * bodyRise;
        double rh = CHIP_RISE_LOW.get() * bodyRise;
        for (int i = 0; i < inner; i++) {
            double a = level.random.nextDouble() * Math.PI * 2.0;
            // Inner chips stay within 90% of the radius so they keep clear of the edge ring at the
            // full radius.
            double d = radius * 0.90 * Math.sqrt(level.random.nextDouble());
            double px = center.x + Math.cos(a) * d;
            double pz = center.z + Math.sin(a) * d;
            Fx.Floor floor = floorNear(level, px, center.y, pz);
            if (floor == null) {
                continue;
            }
            double size = min + level.random.nextDouble() * (max - min);
            // Larger chips rise less.
            double w = max > min ? (size - min) / (max - min) : 0.0;
            // Linear between the two heights, then jittered by 0.85 to 1.15. With a body rise of 2
            // and w = 0.5 the base is 1.36, so the result falls between about 1.16 and 1.56.
            double air = (rl + (rh - rl) * w) * (0.85 + 0.3 * level.random.nextDouble());
            // Spin magnitude is 2 to 6, with a random direction.
            float spin = (2.0F + level.random.nextFloat() * 4.0F)
                    * (level.random.nextBoolean() ? 1.0F : -1.0F);
            spawnChip(level, px, pz, floor, size, air, riseTicks, spin, dropAt, 0.0);
        }
        double emin = EDGE_SIZE.get();
        // One random sign is picked per cast, so every edge chip orbits in the same direction.
        double orbit = EDGE_ORBIT.get() * (level.random.nextBoolean() ? 1.0 : -1.0);
        for (int j = 0; j < edge; j++) {
            // The chips are evenly spaced around the circle, each nudged up to 0.2 radians. With
            // 12 chips the gap is about 0.52 radians, so their order is kept.
            double a = Math.PI * 2.0 * j / edge + level.random.nextDouble() * 0.2;
            double px = center.x + Math.cos(a) * radius;
            double pz = center.z + Math.sin(a) * radius;
            Fx.Floor floor = floorNear(level, px, center.y, pz);
            if (floor == null) {
                continue;
            }
            // Edge chips rise a fixed 0.3 to 0.6, independent of body rise and chip size.
            double air = 0.3 + level.random.nextDouble() * 0.3;
            float spin = 3.0F * (level.random.nextBoolean() ? 1.0F : -1.0F);
            // Edge chips rise in half the time and orbit the zone's center.
            BlockFxEntity.spawnFloating(level,
                    new Vec3(px, floor.topY() + emin * 0.5, pz), floor.state(),
                    emin, dropAt + CHIP_AFTER_DROP, level.random.nextFloat() * 360.0F,
                    air, riseTicks / 2, 0.05, spin, dropAt,
                    floor.topY() + emin * 0.5, -DROP_VEL.get(), center.x, center.z, orbit);
        }
    }

    private static void spawnChip(ServerLevel level, double x, double z, Fx.Floor floor,
            double size, double rise, int riseTicks, float spin, int dropAt, double orbit) {
        // The chip is centered half its size above the floor top so its bottom rests on the floor.
        // The chip also falls back to this height.
        double rest = floor.topY() + size * 0.5;
        // The chip lives 40 ticks past dropAt, so it outlasts the drop before despawning.
        BlockFxEntity.spawnFloating(level,
                new Vec3(x, rest, z), floor.state(), size, dropAt + CHIP_AFTER_DROP,
                level.random.nextFloat() * 360.0F, rise, riseTicks, 0.08,
                spin, dropAt, rest, -DROP_VEL.get(), x, z, orbit);
    }

    /**
     * Per-tick field effects: a dust pillar every third tick, the warning ring and sound when
     * the warning starts, and the hum, which fades and sags in pitch over the warning.
     */
    static void fieldTick(ServerLevel level, Vec3 center, double radius,
            int age, int total, int tell, String loopKey) {
        // Fade is 1 until the last tell ticks, then falls linearly to 0 at age == total. With
        // total 100 and tell 20, age 90 gives 0.5.
        double fade = age > total - tell ? (double) (total - age) / tell : 1.0;
        if (age % 3 == 0) {
            double a = level.random.nextDouble() * Math.PI * 2.0;
            double d = radius * Math.sqrt(level.random.nextDouble());
            double px = center.x + Math.cos(a) * d;
            double pz = center.z + Math.sin(a) * d;
            Fx.Floor floor = floorNear(level, px, center.y, pz);
            if (floor != null) {
                level.sendParticles(
                        new BlockParticleOption(ParticleTypes.DUST_PILLAR, floor.state()),
                        px, floor.topY() + 0.05, pz, 0, 0.0, 1.0, 0.0, 0.25);
            }
        }
        // Warn is 0 exactly on the first warning tick (age == total - tell), so the orange ring
        // and the pull sound fire once per zone.
        int warn = age - (total - tell);
        if (warn == 0) {
            Vfx.ring(level, center.add(0.0, 0.06, 0.0), radius, 0xFF8A3D, tell);
            Fx.sound(level, center, AwakenedSounds.PULL.get(), SoundSource.PLAYERS, 0.9F, 0.7F);
        }
        // Volume scales with fade. Pitch drops by HUM_SAG times (1 - fade), so at fade 0 it is 70%
        // of the base pitch.
        LoopSound.keepAt(level, loopKey, center, AwakenedSounds.WEIGHTLESS_ZONE.get(),
                SoundSource.PLAYERS, (float) (HUM_VOLUME.get() * fade), HUM_PITCH.getF()
                        * (1.0F - HUM_SAG * (float) (1.0 - fade)));
    }

    /** The drop sound. */
    static void dropBeat(ServerLevel level, Vec3 center) {
        Fx.sound(level, center, AwakenedSounds.WEIGHTLESS_DROP.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
    }

    /** A floor kick at the feet of a lifted entity, with the mass-lighter sound. */
    static void lifted(ServerLevel level, LivingEntity entity) {
        GravitonGround.floorKick(level, entity.position(), 8);
        Fx.sound(level, entity.position(), AwakenedSounds.MASS_LIGHTER.get(), SoundSource.PLAYERS,
                0.45F, 1.3F);
    }

    /** A dark streak above a dropping entity's head. */
    static void dropRush(ServerLevel level, LivingEntity entity) {
        Vec3 top = entity.position().add(0.0, entity.getBbHeight(), 0.0);
        for (int i = 0; i < 6; i++) {
            Fx.burst(level, STREAK, top.add(0.0, i * 0.35, 0.0), 2, 0.12, 0.0);
        }
    }

    /**
     * The landing: a crack in the floor whose stage grows with the fall height, a floor kick,
     * the floor's fall sound, and a camera shake for nearby players.
     */
    static void dropImpact(ServerLevel level, LivingEntity entity, double fell) {
        Vec3 feet = entity.position();
        // Stage 3 to 6, reaching the top at a 12-block fall.
        int stage = 3 + (int) Math.round(3.0 * Mth.clamp(fell / 12.0, 0.0, 1.0));
        // Probing half a block below the feet finds the block the entity landed on.
        BlockPos under = BlockCracks.floorTop(level, feet.x, feet.y - 0.5, feet.z);
        if (under != null) {
            // The cracks are owned per entity under DROP_CRACKS so clearCracks removes only this
            // entity's drop cracks.
            BlockCracks.crack(level, BlockCracks.owner(entity, DROP_CRACKS),
                    under, stage, BlockCracks.Timing.holdThenFade(20, 4 * (stage + 1)));
        }
        GravitonGround.floorKick(level, feet, 14);
        Fx.Floor floor = Fx.floorUnder(level, feet.x, feet.y - 0.05, feet.z, 3);
        if (floor != null) {
            Fx.sound(level, feet, floor.state().getSoundType().getFallSound(),
                    SoundSource.PLAYERS, 0.9F, 0.7F);
        }
        for (ServerPlayer p : level.players()) {
            // 36 is 6 squared, matching the 6-block shake radius passed below.
            if (p.position().distanceToSqr(feet) <= 36.0) {
                Fx.shakeFor(p, feet, 6.0, 0.05F, 1, 3);
            }
        }
    }

    /** Removes the entity's drop cracks. */
    static void clearCracks(LivingEntity entity) {
        BlockCracks.clear(BlockCracks.owner(entity, DROP_CRACKS));
    }

    /** A small puff on a projectile drifting in the zone. */
    static void projectileDrift(ServerLevel level, Vec3 pos) {
        Fx.burst(level, DRIFT, pos, 2, 0.10, 0.0);
    }

    static void stopLoop(ServerLevel level, String key) {
        LoopSound.stopAt(level, key);
    }

    /**
     * The floor near the given point, if it lies within 1.5 blocks of {@code y} and holds no
     * fluid; otherwise null.
     */
    private static Fx.Floor floorNear(ServerLevel level, double x, double y, double z) {
        // The search starts one block above y. The 1.5-block check then drops floors that sit well
        // above or below the zone's height, such as ledges or pits.
        Fx.Floor floor = Fx.floorUnder(level, x, y + 1.0, z, 4);
        return floor != null && Math.abs(floor.topY() - y) <= 1.5
                && floor.state().getFluidState().isEmpty() ? floor : null;
    }
}
