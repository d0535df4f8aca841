package com.fensaro.awakened.content.ruin;

import com.fensaro.awakened.content.AwakenedSounds;
import com.fensaro.awakened.content.vfx.Vfx;
import com.fensaro.awakened.content.vfx.VfxEntity;
import com.fensaro.awakened.core.AimUtil;
import com.fensaro.awakened.core.Fx;
import com.fensaro.awakened.core.Lab;
import com.fensaro.awakened.core.LoopSound;
import com.fensaro.awakened.core.terrain.RemovedBlock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Ground effects for the ruin collapse: the tell, the slam, the collapse
 * waves, the settle, landings and the pit closing again.
 */
public final class RuinGroundFx {
    private static final Lab.Value CHUNKS_PER_WAVE = Lab.SERVER.def(
        "ruin.collapse.chunks_per_wave", 5.0, 0.0, 16.0, 1.0);
    private static final Lab.Value CHUNK_LIFE = Lab.SERVER.def(
        "ruin.collapse.chunk_life", 44.0, 20.0, 120.0, 1.0);
    private static final Lab.Value CHUNK_SIZE = Lab.SERVER.def(
        "ruin.collapse.chunk_size", 1.0, 0.4, 2.5, 0.05);
    private static final Lab.Value PUFFS_PER_WAVE = Lab.SERVER.def(
        "ruin.collapse.puffs_per_wave", 32.0, 0.0, 200.0, 1.0);
    private static final Lab.Value FRACTURE_VEINS = Lab.SERVER.def(
        "ruin.collapse.veins", 12.0, 4.0, 28.0, 1.0);
    private static final Lab.Value FRONT_INTENSITY = Lab.SERVER.def(
        "ruin.collapse.front", 1.0, 0.0, 2.5, 0.05);
    private static final Lab.Value HAZE_INTENSITY = Lab.SERVER.def(
        "ruin.collapse.haze", 1.0, 0.0, 2.5, 0.05);
    private static final Lab.Value HAZE_LIFE = Lab.SERVER.def(
        "ruin.collapse.haze_life", 260.0, 60.0, 600.0, 1.0);
    private static final Lab.Value ASHFALL = Lab.SERVER.def(
        "ruin.collapse.ashfall", 1.0, 0.0, 3.0, 0.1);
    private static final Lab.Value SHAKE = Lab.SERVER.def(
        "ruin.collapse.shake", 0.45, 0.0, 1.0, 0.05);
    private static final Lab.Value RUMBLE_VOLUME = Lab.SERVER.def(
        "ruin.collapse.rumble", 1.5, 0.0, 4.0, 0.1);
    private static final Lab.Value SLAM_CHUNKS = Lab.SERVER.def(
        "ruin.collapse.slam_chunks", 10.0, 0.0, 24.0, 1.0);
    private static final Lab.Value SLAM_DUST = Lab.SERVER.def(
        "ruin.collapse.slam_dust", 1.0, 0.0, 3.0, 0.1);

    /** Cracks stamped around the slam's fist. */
    private static final double SLAM_CRACK_RADIUS = 3.2;
    private static final int SLAM_CRACK_HOLD = 34;
    private static final int SLAM_CRACK_BLOCKS = 36;

    /** Entity landing: small, quick cracks around the arrival point. */
    private static final int LANDING_CRACK_HOLD = 20;
    private static final int LANDING_CRACK_BLOCKS = 9;
    /** Cracks laid at the start of the tell. */
    private static final double TELL_CRACK_RADIUS = 2.4;
    private static final int TELL_CRACK_BLOCKS = 21;
    private static final int CRUMBLE_EVERY = 6;        // crumble sound cadence
    private static final int RING_SHAKE_EVERY = 8;     // the ring's own rattle
    static final int GRIND_EVERY = 12;                 // grind sound cadence
    private static final int RUMBLE_TAIL_TICKS = 40;
    private static final int ASHFALL_TICKS = 220;
    private static final int ASHFALL_EVERY = 2;
    private static final double ASHFALL_HEIGHT = 7;
    private static final int CURTAIN_LINGER = 45;
    private static final int SETTLE_EVERY = 3;
    private static final int FRACTURE_LINGER = 10;
    private static final int CRACK_BURST_LIFE = 14;

    private RuinGroundFx() {}

    /**
     * Calling any static method initializes the class, which registers every Lab value above.
     */
    public static void preloadLabKeys() {}

    /** The channel was cancelled: lower the arm. */
    static void collapseCalledOff(ServerPlayer caster) {
        RuinArm.off(caster);
    }

    /** Per-tick tell while channelling: fracture, cracks and a groan on the
        first tick, then ash and crumbs creeping out towards the radius. */
    static void collapseTell(ServerLevel sl, ServerPlayer caster, Vec3 center,
                             double radius, float p) {
        // Radius 10 gives an outer reach of 11.2.
        double outer = radius * 1.12;
        // Exact compare, so the fracture, cracks and groan come only on a tick called with p of
        // exactly 0.
        if (p == 0f) {
            Vfx.effect(VfxEntity.Kind.RUIN_FRACTURE, center.add(0, 0.02, 0))
                .scale(outer).secondary(new Vec3(11, FRACTURE_VEINS.getI(), 0))
                .color(0x2B2826, 0x9A958F).lifetime(21).spawn(sl);
            RuinCracks.stamp(sl, center, TELL_CRACK_RADIUS, 7, 21, TELL_CRACK_BLOCKS);
            Fx.sound(sl, center, AwakenedSounds.RUIN_GROAN.get(), SoundSource.PLAYERS, 0.9f, 1.0f);
        }
        // the arm rises with the channel's progress
        RuinArm.set(caster, 0.2f + 0.8f * p);
        RandomSource r = sl.random;
        // ash rising from the floor inside the eased reach
        double e = outer * ease(p);
        // Radius 10 gives 13 rising puffs per tick.
        int rise = 8 + (int) (radius * 0.5);
        for (int i = 0; i < rise; i++) {
            double t = r.nextDouble() * Math.PI * 2;
            // The sqrt spreads points evenly over the disc's area; a plain random distance would
            // bunch them at the centre.
            double dd = e * Math.sqrt(r.nextDouble());
            double x = center.x + Math.cos(t) * dd, z = center.z + Math.sin(t) * dd;
            Fx.Floor fl = Fx.floorState(sl, x, center.y - 1, z);
            double y = fl == null ? center.y : fl.topY();
            if (i % 2 == 0) sl.sendParticles(ParticleTypes.ASH, x, y + 0.15, z, 2, 0.3, 0.1, 0.3, 0.012);
            else sl.sendParticles(ParticleTypes.WHITE_ASH, x, y + 0.15, z, 2, 0.3, 0.1, 0.3, 0.012);
        }
        // crumbs of the floor block on the edge of the reach
        int crumb = 4 + (int) (radius * 0.2);
        for (int i = 0; i < crumb; i++) {
            double t = r.nextDouble() * Math.PI * 2;
            double x = center.x + Math.cos(t) * e, z = center.z + Math.sin(t) * e;
            Fx.Floor fl = Fx.floorState(sl, x, center.y - 1, z);
            // Points with no floor block get no crumbs.
            if (fl == null) continue;
            sl.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, fl.state()),
                x, fl.topY() + 0.05, z, 3, 0.2, 0.03, 0.2, 0.03);
        }
        sl.sendParticles(ParticleTypes.ASH, center.x, center.y + 0.3, center.z, 4, 0.5, 0.2, 0.5, 0.01);
    }

    /** The slam: cracks under the fist, the collapse front, chunks and dust,
        impact sounds, screen shake and a rumble that fades out at the end. */
    static void collapseSlam(ServerLevel sl, ServerPlayer caster, Vec3 center, double radius, int depth) {
        RuinFx.slamHand(caster);
        // the cracks sit under the fist, slightly ahead of the centre
        Vec3 fist = center.add(AimUtil.lookFlat(caster).scale(0.75));
        RuinCracks.stamp(sl, fist, SLAM_CRACK_RADIUS, 9, SLAM_CRACK_HOLD, SLAM_CRACK_BLOCKS);
        // Radius 10 gives a front of 11.7.
        double end = radius * 1.12 + 0.5;
        int blasts = 50;
        Vfx.effect(VfxEntity.Kind.RUIN_COLLAPSE_FRONT, center.add(0, 0.05, 0))
            .scale(end).secondary(new Vec3(blasts, depth, 0))
            .color(0x9A958F, 0x2B2826)
            .intensity(FRONT_INTENSITY.getF()).lifetime(blasts + 45).spawn(sl);
        Fx.Floor under = Fx.floorUnder(sl, fist.x, fist.y + 0.5, fist.z, 3);
        if (under != null) {
            Vec3 ground = new Vec3(fist.x, under.topY(), fist.z);
            slamChunks(sl, ground, under.state());
            pourAround(sl, center, under.topY(), under.state(), SLAM_DUST.getF());
            Fx.sound(sl, center, under.state().getSoundType().getBreakSound(), SoundSource.PLAYERS, 1.0f, 0.6f);
        }
        Fx.sound(sl, center, SoundEvents.MACE_SMASH_GROUND_HEAVY, SoundSource.PLAYERS, 1.2f, 0.7f);
        Fx.sound(sl, center, SoundEvents.ANVIL_LAND, SoundSource.PLAYERS, 0.45f, 0.5f);
        Fx.sound(sl, center, SoundEvents.DEEPSLATE_BREAK, SoundSource.PLAYERS, 1.4f, 0.4f);
        Fx.sound(sl, center, SoundEvents.ANCIENT_DEBRIS_BREAK, SoundSource.PLAYERS, 1.2f, 0.5f);
        float shake = SHAKE.getF();
        Fx.shake(sl, center, radius + 28, shake, 8, 34);
        Fx.shakeFor(caster, caster.getEyePosition(), 8, shake * 0.7f, 6, 22);
        // the rumble loop fades out over the tail after the front has passed
        String rk = rumbleKey(caster);
        float push = RUMBLE_VOLUME.getF();
        RuinFxClock.every(sl, blasts + RUMBLE_TAIL_TICKS, t -> {
            // The first blasts + 3 ticks are skipped, so the loop only runs once the front's
            // blasts are over.
            if (t < blasts + 3) return;
            // The fade runs from 1 at t = blasts + 3 and would reach 0 at t = blasts +
            // RUMBLE_TAIL_TICKS. With 50 blasts, t=53 gives 1.0 and t=71 about 0.51.
            float fade = 1f - (float) (t - blasts - 3) / (RUMBLE_TAIL_TICKS - 3);
            LoopSound.keepAt(sl, rk, center, AwakenedSounds.RUIN_RUMBLE.get(),
                SoundSource.BLOCKS, push * fade, 0.9f);
        });
    }

    /** One wave of removed blocks: thrown chunks, dust puffs and throttled
        crumble, topple and shake cues per area. */
    static void collapseWave(ServerLevel sl, List<RemovedBlock> wave,
                             Vec3 center, int groundY, Map<Long, Integer> floors) {
        if (wave.isEmpty()) return;
        RandomSource r = sl.random;
        Map<Long, Integer> floor0 = columnFloors(wave);
        List<RemovedBlock> standing = new ArrayList<>();
        for (RemovedBlock w : solid(sl, wave))
            if (w.pos().getY() > groundY + 2) standing.add(w);
        // chunks come from the colliding column tops, or the whole wave if there are none
        List<RemovedBlock> tops = surface(sl, wave);
        // The pool is never empty here, because the wave is non-empty past the early return. The
        // r.nextInt(pool.size()) calls below rely on that.
        List<RemovedBlock> pool = tops.isEmpty() ? wave : tops;
        // One chunk per 30 blocks plus one, capped by the lab value. A 100-block wave gives min(5,
        // 4) = 4.
        int chunks = Math.min(CHUNKS_PER_WAVE.getI(), 1 + wave.size() / 30);
        int life = CHUNK_LIFE.getI();
        double sScale = CHUNK_SIZE.get();
        for (int i = 0; i < chunks; i++) {
            // every other chunk comes off a standing block when there are any
            boolean onWall = !standing.isEmpty() && i % 2 == 1;
            List<RemovedBlock> src = onWall ? standing : pool;
            RemovedBlock w = src.get(r.nextInt(src.size()));
            BlockPos p = w.pos();
            long key = columnKey(p);
            // The floor comes from the map passed in, then this wave's lowest removed y in that
            // column, then the block's own y.
            int floorY = floors.getOrDefault(key, floor0.getOrDefault(key, p.getY()));
            // velocity leans in toward the centre
            Vec3 lean = new Vec3(center.x - p.getX() - 0.5, 0, center.z - p.getZ() - 0.5);
            // A block centred on the centre gives a near-zero vector, which is left at zero
            // instead of normalized.
            lean = lean.lengthSqr() < 1.0e-4 ? Vec3.ZERO
                : lean.normalize().scale(0.025 + r.nextDouble() * 0.04);
            // standing chunks get no upward kick; the others a modest lift
            double lift = onWall ? 0 : 0.01 + r.nextDouble() * 0.02;
            Vec3 vel = lean.add((r.nextDouble() - 0.5) * 0.03, lift,
                (r.nextDouble() - 0.5) * 0.03);
            // a large wave's first chunk is a broad, flat slab
            boolean slab = i == 0 && wave.size() > 50;
            if (slab) {
                double sx = 1.3 + r.nextDouble() * 0.7;
                double sy = 0.5 + r.nextDouble() * 0.25;
                sx *= sScale; sy *= sScale;
                throwChunk(sl, w, sx, sy, sx * (0.8 + r.nextDouble() * 0.4), vel, floorY, life,
                    2.5f + r.nextFloat() * 3.5f);
            } else {
                double s = 0.45 + r.nextDouble() * 0.45;
                s *= sScale;
                throwChunk(sl, w, s, s, s, vel, floorY, life,
                    6f + r.nextFloat() * 10f);
            }
        }
        int puffs = PUFFS_PER_WAVE.getI();
        puffs(sl, pool, puffs, 5);
        puffs(sl, standing, puffs / 2, 4);
        // Stride over the pool for about puffs / 3 dust spots. With 32 puffs and 100 blocks that
        // is 100 / 10 = 10. The max(1, ...) guards keep the divisor and the stride at least 1 when
        // puffs is below 3.
        int fd = Math.max(1, pool.size() / Math.max(1, puffs / 3));
        for (int i = 0; i < pool.size(); i += fd) {
            RemovedBlock w = pool.get(i);
            Vec3 c = Vec3.atCenterOf(w.pos());
            sl.sendParticles(new BlockParticleOption(ParticleTypes.FALLING_DUST, w.state()),
                c.x, c.y + 0.6, c.z, 5, 0.5, 0.3, 0.5, 0.0);
            sl.sendParticles(ParticleTypes.ASH, c.x, c.y + 0.7, c.z, 3, 0.5, 0.4, 0.5, 0.0);
        }
        // The same striding for standing blocks, aiming at about puffs / 4 spots.
        int wd = Math.max(1, standing.size() / Math.max(1, puffs / 4));
        for (int i = 0; i < standing.size(); i += wd) {
            RemovedBlock w = standing.get(i);
            Vec3 c = Vec3.atCenterOf(w.pos());
            sl.sendParticles(new BlockParticleOption(ParticleTypes.FALLING_DUST, w.state()),
                c.x, c.y, c.z, 4, 0.5, 0.5, 0.5, 0.0);
        }
        // the ground crumbles: throttled per area
        Vec3 ring = Vec3.atCenterOf(pool.get(r.nextInt(pool.size())).pos());
        String ak = areaKey(center);
        // Keyed by 8-block area, so waves landing in the same area share one crumble cadence.
        if (RuinFxClock.once(sl, "ruin_crumble_" + ak, CRUMBLE_EVERY)) {
            Fx.sound(sl, ring, SoundEvents.DEEPSLATE_BREAK, SoundSource.BLOCKS, 1.2f, 0.42f);
            Fx.sound(sl, ring, SoundEvents.GRAVEL_BREAK, SoundSource.BLOCKS, 1.0f, 0.5f);
        }
        // a standing block's own break sound
        if (!standing.isEmpty() && RuinFxClock.once(sl, "ruin_topple_" + ak, 12)) {
            RemovedBlock fell = standing.get(r.nextInt(standing.size()));
            Fx.sound(sl, Vec3.atCenterOf(fell.pos()), fell.state().getSoundType().getBreakSound(),
                SoundSource.BLOCKS, 1.1f, 0.5f);
        }
        if (RuinFxClock.once(sl, "ruin_ringshake_" + ak, RING_SHAKE_EVERY))
            Fx.shake(sl, ring, 18, 0.12f, 0, 8);
    }

    /** Keeps the collapse rumble loop alive, swelling with progress. */
    static void collapseRumble(ServerLevel sl, String loopKey, Vec3 center, float p) {
        // Volume starts at 0.45 and reaches full at p = 0.4. p=0.2 gives 0.725.
        float env = 0.45f + 0.55f * Math.min(1f, p * 2.5f);
        LoopSound.keepAt(sl, loopKey, center, AwakenedSounds.RUIN_RUMBLE.get(),
            SoundSource.BLOCKS, RUMBLE_VOLUME.getF() * env, 0.9f);
    }

    /** The pit haze, plus an ashfall curtain that thins out over its second half. */
    static void collapseSettle(ServerLevel sl, Vec3 center, double radius, int depth) {
        Vfx.effect(VfxEntity.Kind.RUIN_PIT_HAZE, center.add(0, -0.2, 0))
            .scale(radius).secondary(new Vec3(0, depth, 0))
            .color(0x9A958F, 0x2B2826)
            .intensity(HAZE_INTENSITY.getF()).lifetime(HAZE_LIFE.getI()).spawn(sl);
        float rate = ASHFALL.getF();
        // The haze above is still spawned; only the ashfall is skipped.
        if (rate <= 0) return;
        RandomSource r = sl.random;
        // At least 2 per emitting tick. At rate 1, radius 12 gives 2 and radius 30 gives 5.
        int req = Math.max(2, (int) Math.round(radius / 6.0 * rate));
        RuinFxClock.every(sl, ASHFALL_TICKS, t -> {
            // Emits on even ticks only.
            if (t % ASHFALL_EVERY != 0) return;
            // Full for the first 110 ticks, then linear down to 0 at ASHFALL_TICKS. t=165 gives
            // 0.5.
            float intensity = t < 110 ? 1f : (ASHFALL_TICKS - t) / 110f;
            // Never below 1, so the curtain keeps dripping until the end.
            int emit = Math.max(1, Math.round(req * intensity));
            for (int i = 0; i < emit; i++) {
                double t2 = r.nextDouble() * Math.PI * 2;
                double dd = radius * Math.sqrt(r.nextDouble());
                double x = center.x + Math.cos(t2) * dd, z = center.z + Math.sin(t2) * dd;
                // from a band above the pit
                double y = center.y + ASHFALL_HEIGHT * (0.5 + r.nextDouble());
                sl.sendParticles(ParticleTypes.ASH, x, y, z, 3, 1.4, 0.6, 1.4, 0.0);
                if (i % 2 == 0) sl.sendParticles(ParticleTypes.WHITE_ASH, x, y, z, 1, 1.2, 0.5, 1.2, 0.0);
            }
        });
    }

    /** A body landing: crack flash and cracks at its feet, ash and impact sounds. */
    static void collapseLanding(ServerLevel sl, LivingEntity body) {
        Vec3 feet = body.position();
        // Never under 1.2 blocks; a 0.6-wide body gives 1.32.
        double width = Math.max(1.2, body.getBbWidth() * 2.2);
        Vfx.effect(VfxEntity.Kind.RUIN_CRACK_FLASH, feet.add(0, 0.05, 0))
            .scale(width).color(0x2B2826, 0x9A958F)
            .lifetime(CRACK_BURST_LIFE).spawn(sl);
        RuinCracks.stamp(sl, feet, width * 0.5, 8, LANDING_CRACK_HOLD, LANDING_CRACK_BLOCKS);
        Vec3 at = feet.add(0, body.getBbHeight() * 0.5, 0);
        sl.sendParticles(ParticleTypes.ASH, at.x, at.y, at.z, 24, body.getBbWidth() * 0.6,
            body.getBbHeight() * 0.4, body.getBbWidth() * 0.6, 0.03);
        sl.sendParticles(ParticleTypes.ASH, at.x, at.y, at.z, 16, body.getBbWidth() * 0.5,
            body.getBbHeight() * 0.4, body.getBbWidth() * 0.5, 0.02);
        Fx.sound(sl, feet, SoundEvents.DRIPSTONE_BLOCK_BREAK, SoundSource.PLAYERS, 1.0f, 0.5f);
        Fx.Floor fl = Fx.floorUnder(sl, feet.x, feet.y - 0.1, feet.z, 3);
        if (fl != null)
            Fx.sound(sl, feet, fl.state().getSoundType().getBreakSound(), SoundSource.PLAYERS, 0.8f, 0.6f);
    }

    /** A cue only the caster hears, louder with more bodies caught. */
    static void collapsePaid(ServerPlayer caster, int bodies) {
        // One body gives 0.6 and each extra adds 0.1, capped at 1 from 5 bodies. 0 bodies gives
        // 0.5.
        float volume = Math.min(1f, 0.6f + 0.1f * (bodies - 1));
        Fx.soundOnlyFor(caster, caster.getEyePosition(), SoundEvents.BONE_BLOCK_BREAK,
            SoundSource.PLAYERS, volume, 0.55f);
    }

    /** Blocks coming back: settling dust, a throttled grind, and once per area
        a rumble that swells in and fades out with ash falling over the area. */
    static void collapseRise(ServerLevel sl, int y, List<RemovedBlock> wave) {
        if (wave.isEmpty()) return;
        settle(sl, wave, PUFFS_PER_WAVE.getI() / 2);
        Vec3 mid = centre(wave);
        String ak = areaKey(mid);
        if (RuinFxClock.once(sl, "ruin_grind_" + ak, GRIND_EVERY))
            Fx.sound(sl, mid, AwakenedSounds.RUIN_GRIND.get(),
                SoundSource.BLOCKS, 0.55f, 0.85f + sl.random.nextFloat() * 0.15f);
        int climb = 140;
        // The rumble and ashfall start once per area per climb ticks; each run lasts climb + 10
        // ticks.
        if (RuinFxClock.once(sl, "ruin_rise_" + ak, climb)) {
            double reach = extent(wave, mid);
            String rainKey = "ruin_rise_rumble_" + ak;
            RandomSource r = sl.random;
            RuinFxClock.every(sl, climb + 10, t -> {
                // swell in, then fade over the last 20 ticks
                float fade = t < 10 ? t / 10f : Math.max(0f, (climb + 10 - t) / 20f);
                LoopSound.keepAt(sl, rainKey, mid,
                    AwakenedSounds.RUIN_RUMBLE.get(), SoundSource.BLOCKS,
                    0.5f * Math.min(1f, fade), 0.8f);
                // A one-block wave has extent 0 and gets no ash ring.
                if (t % 3 == 0 && reach > 0.5) {
                    double t2 = r.nextDouble() * Math.PI * 2;
                    double dd = reach * Math.sqrt(r.nextDouble());
                    sl.sendParticles(ParticleTypes.ASH, mid.x + Math.cos(t2) * dd,
                        mid.y + 3, mid.z + Math.sin(t2) * dd, 5, 1.5, 1.5, 1.5, 0.01);
                }
            });
        }
    }

    /** Horizontal distance from mid to the farthest block. */
    private static double extent(List<RemovedBlock> wave, Vec3 mid) {
        double m = 0;
        for (RemovedBlock w : wave) {
            double dx = w.pos().getX() + 0.5 - mid.x, dz = w.pos().getZ() + 0.5 - mid.z;
            // Squared distances are compared, and the root is taken once at the end.
            m = Math.max(m, dx * dx + dz * dz);
        }
        return Math.sqrt(m);
    }

    /** The pit closing: ash and floor dust across the area, a grind and a light shake. */
    static void collapseClosed(ServerLevel sl, Vec3 center, double radius) {
        RandomSource r = sl.random;
        int slabs = 12 + (int) radius;
        for (int i = 0; i < slabs; i++) {
            double t = r.nextDouble() * Math.PI * 2;
            // Points land between 0.3 and 0.95 of the radius, leaving the middle clear.
            double dd = radius * (0.3 + 0.65 * Math.sqrt(r.nextDouble()));
            double x = center.x + Math.cos(t) * dd, z = center.z + Math.sin(t) * dd;
            Fx.Floor fl = Fx.floorState(sl, x, center.y - 1, z);
            double y = fl == null ? center.y : fl.topY();
            sl.sendParticles(ParticleTypes.WHITE_ASH, x, y + 0.2, z, 6, 0.8, 0.2, 0.8, 0.02);
            if (fl != null && i % 3 == 0)
                sl.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, fl.state()),
                    x, y + 0.1, z, 4, 0.4, 0.1, 0.4, 0.04);
        }
        Fx.sound(sl, center, AwakenedSounds.RUIN_GRIND.get(),
            SoundSource.BLOCKS, 0.7f, 0.7f);
        Fx.sound(sl, center, SoundEvents.DEEPSLATE_PLACE, SoundSource.BLOCKS, 1.2f, 0.5f);
        Fx.shake(sl, center, radius + 10, 0.1f, 0, 10);
    }

    /** A fan of thrown chunks of the struck block around the fist, moving inward. */
    private static void slamChunks(ServerLevel sl, Vec3 ground, BlockState state) {
        int n = SLAM_CHUNKS.getI();
        RandomSource r = sl.random;
        for (int i = 0; i < n; i++) {
            // Angles are evenly spaced with up to 0.6 of a slot's jitter. With 10 chunks a slot is
            // 36°, so the jitter is up to 21.6°.
            double ang = (i + r.nextDouble() * 0.6) * Math.PI * 2 / Math.max(1, n);
            double dist = 0.5 + r.nextDouble() * 0.5;
            double speed = 0.04 + r.nextDouble() * 0.04;
            double s = 0.3 + r.nextDouble() * 0.22;
            Vec3 from = ground.add(Math.cos(ang) * dist, s * 0.5, Math.sin(ang) * dist);
            // The outward offset is negated, so chunks travel back toward the fist.
            Vec3 vel = new Vec3(-Math.cos(ang) * speed, 0.02 + r.nextDouble() * 0.03,
                -Math.sin(ang) * speed);
            Vfx.blockThrown(sl, from, state, s, s, s, 30 + r.nextInt(14),
                r.nextFloat() * 360f, vel, ground.y + s * 0.1, 4f + r.nextFloat() * 6f);
        }
    }

    /** A ring of the floor block's falling dust and ash around the centre. */
    private static void pourAround(ServerLevel sl, Vec3 center, double y, BlockState state, float scale) {
        // A scale of 0 gives no ring; 1.5 gives 24 spots.
        int near = Math.round(16 * scale);
        double ring = 2.2;
        for (int i = 0; i < near; i++) {
            double a = Math.PI * 2 * i / Math.max(1, near) + sl.random.nextDouble() * 0.3;
            double x = center.x + Math.cos(a) * ring, z = center.z + Math.sin(a) * ring;
            sl.sendParticles(new BlockParticleOption(ParticleTypes.FALLING_DUST, state),
                x, y + 0.4, z, 4, 0.4, 0.2, 0.4, 0.0);
            sl.sendParticles(ParticleTypes.ASH, x, y + 0.8, z, 2, 0.4, 0.3, 0.4, 0.0);
        }
    }

    /** The rumble's per-caster loop key. */
    static String rumbleKey(ServerPlayer caster) {
        // One loop per caster, so two casters' rumbles don't drive the same loop.
        return "ruin_collapse_" + caster.getUUID();
    }

    /** Clamped ease-out. */
    private static float ease(float t) {
        // Clamped so p outside 0..1 keeps the reach between 0 and the outer radius.
        t = Mth.clamp(t, 0f, 1f);
        return 1f - (1f - t) * (1f - t);
    }

    /** 8-block areas, so sound throttling is kept per area. */
    static String areaKey(Vec3 c) {
        // Mth.floor before >> 3 makes this floor division by 8 for negatives too: x 0..7 is area
        // 0, x -8..-1 is area -1, and x=-0.5 is area -1.
        return (Mth.floor(c.x) >> 3) + "_" + (Mth.floor(c.z) >> 3);
    }

    /** Block puffs over an evenly sampled subset of the blocks. */
    private static void puffs(ServerLevel sl, List<RemovedBlock> bs, int budget, int each) {
        if (bs.isEmpty() || budget <= 0) return;
        // Integer stride can overshoot the budget a little: 100 blocks at budget 32 gives step 3,
        // which is 34 puffs.
        int step = Math.max(1, bs.size() / budget);
        for (int i = 0; i < bs.size(); i += step) {
            RemovedBlock w = bs.get(i);
            Vec3 c = Vec3.atCenterOf(w.pos());
            sl.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, w.state()),
                c.x, c.y + 0.4, c.z, each, 0.4, 0.3, 0.4, 0.05);
        }
    }

    /** Falling dust and ash over an evenly sampled subset of the blocks. */
    static void settle(ServerLevel sl, List<RemovedBlock> bs, int budget) {
        if (bs.isEmpty() || budget <= 0) return;
        // Same stride as puffs: 100 blocks at budget 16 gives step 6, which is 17 spots.
        int step = Math.max(1, bs.size() / budget);
        for (int i = 0; i < bs.size(); i += step) {
            RemovedBlock w = bs.get(i);
            Vec3 c = Vec3.atCenterOf(w.pos());
            sl.sendParticles(new BlockParticleOption(ParticleTypes.FALLING_DUST, w.state()),
                c.x, c.y + 1.2, c.z, 3, 0.4, 0.3, 0.4, 0.0);
            sl.sendParticles(ParticleTypes.ASH, c.x, c.y + 1.0, c.z, 2, 0.4, 0.3, 0.4, 0.01);
        }
    }

    /** Throws a chunk wearing the block's state from its centre, landing at floorY. */
    static void throwChunk(ServerLevel sl, RemovedBlock w, double sx, double sy, double sz,
                           Vec3 velocity, int floorY, int life, float shatterMin) {
        Vec3 from = Vec3.atCenterOf(w.pos());
        BlockState st = w.state();
        Vfx.blockThrown(sl, from, st, sx, sy, sz, life, sl.random.nextFloat() * 360f,
            velocity, floorY + sy * 0.5, shatterMin);
    }

    /** Each column's lowest removed y. */
    static Map<Long, Integer> columnFloors(List<RemovedBlock> bs) {
        Map<Long, Integer> m = new HashMap<>();
        // min keeps each column's lowest y, whatever the list order.
        for (RemovedBlock w : bs) m.merge(columnKey(w.pos()), w.pos().getY(), Math::min);
        return m;
    }

    /** The highest colliding block of each column; non-colliding blocks are skipped. */
    private static List<RemovedBlock> surface(ServerLevel sl, List<RemovedBlock> bs) {
        Map<Long, RemovedBlock> top = new HashMap<>();
        for (RemovedBlock w : bs) {
            if (w.state().getCollisionShape(sl, w.pos()).isEmpty()) continue;
            top.merge(columnKey(w.pos()), w,
                (a, b) -> a.pos().getY() >= b.pos().getY() ? a : b);
        }
        return new ArrayList<>(top.values());
    }

    /** The blocks that have a collision shape. */
    static List<RemovedBlock> solid(ServerLevel sl, List<RemovedBlock> bs) {
        List<RemovedBlock> out = new ArrayList<>(bs.size());
        for (RemovedBlock w : bs)
            if (!w.state().getCollisionShape(sl, w.pos()).isEmpty()) out.add(w);
        return out;
    }

    /** (x,z) column key, y dropped. */
    static long columnKey(BlockPos p) {
        // X fills the high 32 bits and z is masked to the low 32, so a negative z can't
        // sign-extend over x. For example, x=1 and z=-1 give 0x00000001_FFFFFFFF.
        return ((long) p.getX() << 32) ^ (p.getZ() & 0xFFFFFFFFL);
    }

    static Vec3 centre(List<RemovedBlock> bs) {
        double x = 0, y = 0, z = 0;
        for (RemovedBlock w : bs) {
            x += w.pos().getX(); y += w.pos().getY(); z += w.pos().getZ();
        }
        int n = Math.max(1, bs.size());
        // Adding 0.5 moves the mean block corner to the block centre. An empty list gives (0.5,
        // 0.5, 0.5), not NaN.
        return new Vec3(x / n + 0.5, y / n + 0.5, z / n + 0.5);
    }
}
