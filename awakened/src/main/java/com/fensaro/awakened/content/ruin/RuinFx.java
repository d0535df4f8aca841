package com.fensaro.awakened.content.ruin;

import com.fensaro.awakened.content.AwakenedSounds;
import com.fensaro.awakened.content.vfx.Vfx;
import com.fensaro.awakened.content.vfx.VfxEntity;
import com.fensaro.awakened.core.AimUtil;
import com.fensaro.awakened.core.Fx;
import com.fensaro.awakened.core.Lab;
import com.fensaro.awakened.core.LoopSound;

import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Everything in Ruin you can see and hear — no effects or rules. Server-emitted;
 * tunable densities and volumes are Lab values.
 */
public final class RuinFx {
    private RuinFx() {
    }

    static final DustParticleOptions ASH_DUST = Fx.dust(0x9A958F, 1.1f);
    static final DustParticleOptions CRACK_DUST = Fx.dust(0x2B2826, 0.9f);
    private static final ParticleOptions GRAVEL_FALL =
            new BlockParticleOption(ParticleTypes.FALLING_DUST, Blocks.GRAVEL.defaultBlockState());
    static final ParticleOptions GRIT_FALL =
            new BlockParticleOption(ParticleTypes.FALLING_DUST, Blocks.TUFF.defaultBlockState());

    /** Default crack normal: the top face of a body's box. */
    private static final Vec3 UP = new Vec3(0, 1, 0);


    // ---------------------------------------------------------- the grip

    /** Loads the rush effects' Lab keys. */
    public static void preloadLabKeys() {
        RuinRushFx.preloadLabKeys();
    }

    /**
     * The same keys are used by gripTick to keep the loops and by gripSilence to stop them.
     */
    private static final String GRIP_LOOP = "ruin_grip";
    private static final String GRIP_RUMBLE = "ruin_grip_rumble";

    /** Arm rotation while gripping: from the reaching pose to the full clench. */
    private static final Lab.Value GRIP_ROT_MIN = Lab.SERVER.def("ruin.grip.rot_min", 0.3, 0, 1, 0.1);
    private static final Lab.Value GRIP_ROT_MAX = Lab.SERVER.def("ruin.grip.rot_max", 1.0, 0, 1, 0.1);

    /** Dust falling off the holding hand, per burst. */
    private static final Lab.Value HAND_ASH = Lab.SERVER.def("ruin.hand.ash", 1.0, 0, 3, 0.1);
    /** Size of the body cracks. */
    private static final Lab.Value GRIP_CRACK_REACH = Lab.SERVER.def("ruin.grip.crack_reach", 0.6, 0.2, 1.5, 0.05);

    /** Ticks between body-crack beats. */
    private static final Lab.Value GRIP_CRACK_FEED = Lab.SERVER.def("ruin.grip.crack_feed", 3, 1, 6, 1);
    /** Dust at the grip point, per burst. */
    private static final Lab.Value GRIP_DUST = Lab.SERVER.def("ruin.grip.dust", 1.0, 0.0, 3.0, 0.1);
    /** Volume of the grinding loop. */
    private static final Lab.Value GRIP_GRIND_VOL = Lab.SERVER.def("ruin.grip.grind_vol", 0.5, 0.0, 1.5, 0.05);
    /** Volume and pitch of the rumble loop. */
    private static final Lab.Value GRIP_RUMBLE_VOL = Lab.SERVER.def("ruin.grip.rumble_vol", 0.35, 0.0, 1.5, 0.05);
    private static final Lab.Value GRIP_RUMBLE_PITCH = Lab.SERVER.def("ruin.grip.rumble_pitch", 1.5, 0.5, 2.0, 0.05);
    /** How long a crack lasts, in crack-beat multiples. */
    private static final int GRIP_CRACK_LIFE_PER_FEED = 2;
    /** Offset off the body's surface so the crack sits just outside it. */
    private static final double GRIP_CRACK_STANDOFF = 0.045;

    /** How fast crack growth reaches full as the hold goes on. */
    private static final float GRIP_GROWTH_RATE = 1.4f;

    /** Crackle cadence: one crackle per bucket of ticks, at a per-body offset within
     *  the window. */
    private static final int GRIP_CRACKLE_BUCKET = 14;
    /**
     * The window is smaller than the bucket, so the crackle always falls in the first 7 of each 14
     * ticks.
     */
    private static final int GRIP_CRACKLE_WINDOW = 7;

    /** Holding-hand offsets from the shoulder: side, drop and reach. */
    private static final double ARM_SIDE = 0.34;
    private static final double ARM_DROP = 0.3;
    private static final double ARM_REACH = 0.45;

    /** Sets the arm to its reaching pose. */
    public static void gripReach(ServerPlayer caster) {
        RuinArm.set(caster, GRIP_ROT_MIN.getF());
    }

    /** The instant the hand closes. */
    public static void gripClose(ServerLevel level, Vec3 gripPoint) {
        Fx.burst(level, CRACK_DUST, gripPoint, 8, 0.15, 0.03);
        Fx.burst(level, ParticleTypes.WHITE_ASH, gripPoint, 12, 0.25, 0.02);
        Fx.sound(level, gripPoint, SoundEvents.GRAVEL_BREAK, SoundSource.PLAYERS, 0.8f, 0.55f);
        Fx.sound(level, gripPoint, SoundEvents.DEEPSLATE_HIT, SoundSource.PLAYERS, 0.6f, 0.5f);
    }

    /**
     * Each server tick while a body is gripped: the arm clenches as the hold goes on and ash
     * falls off the hand. Once the hand has closed, cracks grow on the body, dust falls from
     * the grip point, a grinding and a rumble loop swell with the hold, and the body crackles
     * on its own beat.
     */
    public static void gripTick(ServerLevel level, ServerPlayer caster, LivingEntity target, Vec3 gripPoint, int holdTicks, int maxTicks, boolean closed) {
        // 30 of 60 ticks gives 0.5, and past maxTicks it stays 1.
        float progress = Math.min(1, (float) holdTicks / maxTicks);
        // The hand rotates down to clench as the hold goes on.
        RuinArm.set(caster, Mth.lerp(progress, GRIP_ROT_MIN.getF(), GRIP_ROT_MAX.getF()));

        // Hand ash falls every third tick, even before the hand closes.
        if (holdTicks % 3 == 0) {
            handAsh(level, AimUtil.shoulderHand(caster, false, ARM_SIDE, ARM_DROP, ARM_REACH), 1);
        }
        if (!closed) {
            return;
        }

        // Growth reaches full at progress 1/1.4 ≈ 0.71, e.g. tick 43 of 60.
        bodyCrack(level, target, gripPoint, Math.min(1, progress * GRIP_GROWTH_RATE), holdTicks);

        // Rounded, so a Lab value under 0.5 turns all grip dust off.
        int dust = Math.round(GRIP_DUST.getF());
        if (dust > 0) {
            if (holdTicks % 2 == 0) {
                level.sendParticles(GRAVEL_FALL, gripPoint.x, gripPoint.y - 0.08, gripPoint.z, dust, 0.10, 0.03, 0.10, 0f);
                level.sendParticles(ParticleTypes.WHITE_ASH, gripPoint.x, gripPoint.y, gripPoint.z, dust, 0.14, 0.14, 0.14, 0.005);
            }
            if (holdTicks % 3 == 0) {
                level.sendParticles(ParticleTypes.ASH, gripPoint.x, gripPoint.y + 0.10, gripPoint.z, dust, 0.15, 0.20, 0.15, 0.01);
            }
        }

        // A gravel grind that swells with the hold.
        float swell = 0.6f + 0.4f * progress;
        LoopSound.keep(target, GRIP_LOOP, SoundEvents.BRUSH_GRAVEL, SoundSource.PLAYERS,
                GRIP_GRIND_VOL.getF() * swell, 0.55f);
        // A low rumble under it, swelling the same way.
        LoopSound.keep(target, GRIP_RUMBLE, AwakenedSounds.RUIN_RUMBLE.get(), SoundSource.PLAYERS,
                GRIP_RUMBLE_VOL.getF() * swell, GRIP_RUMBLE_PITCH.getF());

        // Phased by the TARGET's id: each gripped body pops at its own beat.
        if (beat(holdTicks, target.getId(), GRIP_CRACKLE_BUCKET, GRIP_CRACKLE_WINDOW)) {
            Fx.burst(level, CRACK_DUST, gripPoint, 4, 0.12, 0.05);
            Fx.sound(level, gripPoint, SoundEvents.GRAVEL_HIT, SoundSource.PLAYERS,
                    0.45f, 0.5f + 0.15f * level.random.nextFloat());
        }
    }

    /**
     * A gripped body takes another stack: dust blooms off the grip point, sized to the
     * stack count, with a crumbling sound that deepens less as stacks build.
     */
    public static void gripStack(ServerLevel level, LivingEntity target, Vec3 gripPoint, int stacksNow) {
        // 0 stacks give 4, 10 give 9, and 20 or more give 14.
        int grit = Mth.clamp(4 + stacksNow / 2, 4, 14);
        Fx.burst(level, CRACK_DUST, gripPoint, grit, 0.22, 0.04);
        Fx.burst(level, ParticleTypes.WHITE_ASH, gripPoint, 3, 0.1, 0.02);
        // Pitch rises from 0.5 to 0.7 and stops changing past 10 stacks.
        Fx.sound(level, gripPoint, SoundEvents.TUFF_BREAK, SoundSource.PLAYERS,
                0.55f, 0.5f + 0.02f * Math.min(stacksNow, 10));
    }

    /** Release. The arm pose and loops always stop with the grip; a hand that had closed
     *  scatters ash as it opens. */
    public static void gripEnd(ServerLevel level, ServerPlayer caster, LivingEntity target, Vec3 gripPoint, boolean closed) {
        // Silenced before the closed check, so a grip dropped mid-reach still stops the arm and
        // loops.
        gripSilence(caster, target);
        if (!closed) {
            return;   // dropped mid-reach: the hand never closed, so nothing lets go
        }
        Fx.burst(level, ParticleTypes.ASH, gripPoint, 8, 0.3, 0.02);
        Fx.burst(level, ASH_DUST, gripPoint, 5, 0.2, 0.03);
        Fx.sound(level, gripPoint, SoundEvents.SAND_BREAK, SoundSource.PLAYERS, 0.5f, 0.6f);
    }

    /** Stops the arm pose and the grip loops. */
    public static void gripSilence(ServerPlayer caster, LivingEntity target) {
        RuinArm.off(caster);
        LoopSound.stop(target, GRIP_LOOP);
        LoopSound.stop(target, GRIP_RUMBLE);
    }

    // ---------------------------------------------------------- body cracks

    /**
     * Every few ticks, spawns a crack on the face of the target's box nearest
     * {@code point}; {@code growth} sets how far it has grown.
     */
    static void bodyCrack(ServerLevel level, LivingEntity target, Vec3 point, float growth, int tick) {
        // At least 1, so the modulo never divides by zero.
        int feed = Math.max(1, GRIP_CRACK_FEED.getI());
        // Feed 3 fires on ticks 1, 4, 7 and so on. Feed 1 fires every tick, since 1 % 1 is 0.
        if (tick % feed != 1 % feed) {
            return;
        }
        Vec3 normal = surfaceNormal(target.getBoundingBox(), point);
        // The secondary vector carries the target's id and the growth clamped to 0..1.
        Vfx.effect(VfxEntity.Kind.RUIN_GRIP_CRACK, point.add(normal.scale(GRIP_CRACK_STANDOFF)))
                .scale(GRIP_CRACK_REACH.get())
                .secondary(new Vec3(target.getId(), Mth.clamp(growth, 0f, 1f), 0))
                .color(0x2B2826, 0x9A958F)
                .lifetime(feed * GRIP_CRACK_LIFE_PER_FEED)
                .along(normal)
                .spawn(level);
    }

    /** The crack normal for a hit on a body's box: the face struck. */
    private static Vec3 surfaceNormal(AABB box, Vec3 p) {
        // Nearest face wins. On a strict less-than, ties go to the earlier check: top, bottom, -x,
        // +x, -z, then +z.
        double d = Math.abs(p.y - box.maxY);
        Vec3 n = UP;
        double dist;
        if ((dist = Math.abs(p.y - box.minY)) < d) { d = dist; n = new Vec3(0, -1, 0); }
        if ((dist = Math.abs(p.x - box.minX)) < d) { d = dist; n = new Vec3(-1, 0, 0); }
        if ((dist = Math.abs(p.x - box.maxX)) < d) { d = dist; n = new Vec3(1, 0, 0); }
        if ((dist = Math.abs(p.z - box.minZ)) < d) { d = dist; n = new Vec3(0, 0, -1); }
        if (Math.abs(p.z - box.maxZ) < d) { n = new Vec3(0, 0, 1); }
        return n;
    }

    /** Pulses the arm for the slam. */
    static void slamHand(ServerPlayer caster) {
        // The pulse is held for 10 ticks, then fades over 24.
        RuinArm.pulse(caster, SLAM_ROT, SLAM_ROT_HOLD, SLAM_ROT_FADE);
    }

    /** Ground slam rotation: a sharp pulse held, then a gradual fall back. */
    private static final float SLAM_ROT = 1.0f;
    private static final int SLAM_ROT_HOLD = 10;
    private static final int SLAM_ROT_FADE = 24;

    /** The hand's dust at a point: falling grit, ash haze, and dark dust. */
    static void handAsh(ServerLevel level, Vec3 at, float scale) {
        // Default 1.0 × scale 1 gives 1. A scale under 0.5 at default gives 0, and nothing is
        // shown.
        int n = Math.round(HAND_ASH.getF() * scale);
        if (n <= 0) {
            return;
        }
        level.sendParticles(GRIT_FALL, at.x, at.y - 0.05, at.z, n, 0.08, 0.05, 0.08, 0f);
        level.sendParticles(ParticleTypes.ASH, at.x, at.y, at.z, n * 2, 0.12, 0.10, 0.12, 0.01);
        level.sendParticles(CRACK_DUST, at.x, at.y, at.z, n, 0.10, 0.08, 0.10, 0f);
    }

    // ---------------------------------------------------------- cadence

    /** Stateless cadence check, phased by {@code salt} so two bodies rarely pulse on the same tick. */
    static boolean beat(int tick, int salt, int bucket, int window) {
        // Same bucket and salt always give the same offset, so no state is needed.
        int b = tick / bucket;
        // Int multiplication wraps on overflow here.
        int h = b * 0x9E3779B1 + salt * 0x85EBCA77;
        h ^= h >>> 15;
        h *= 0x2C1B3C6D;
        h ^= h >>> 12;
        // floorMod keeps a negative hash in 0..window-1. Window must be 1..bucket, or some buckets
        // never beat.
        return (tick % bucket) == Math.floorMod(h, window);
    }

}
