package com.fensaro.awakened.content.ruin;

import com.fensaro.awakened.content.AwakenedSounds;
import com.fensaro.awakened.content.vfx.Vfx;
import com.fensaro.awakened.content.vfx.VfxEntity;
import com.fensaro.awakened.core.AimUtil;
import com.fensaro.awakened.core.Fx;
import com.fensaro.awakened.core.Lab;
import com.fensaro.awakened.core.LoopSound;
import com.fensaro.awakened.core.terrain.RemovedBlock;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * A ruin slam breaking through a wall: the press on the face, the cracks ahead of the carve, the
 * crumble, rim seams and dust pour as blocks open, the breakthrough gust and the bore's grinding loop.
 */
public final class RuinBreachFx {
    /** Chunks thrown per opened wave. */
    private static final Lab.Value CHUNKS = Lab.SERVER.def("ruin.breach.chunks", 5, 0, 16, 1);
    /** Chunks thrown per bore opening. */
    private static final Lab.Value BORE_CHUNKS = Lab.SERVER.def("ruin.breach.bore_chunks", 0, 0, 6, 1);
    /** Rim seams per bore opening. */
    private static final Lab.Value BORE_RIM = Lab.SERVER.def("ruin.breach.bore_rim", 3, 0, 12, 1);
    /** Debris puffs per bore opening. */
    private static final Lab.Value BORE_PUFFS = Lab.SERVER.def("ruin.breach.bore_puffs", 4, 0, 24, 1);
    /** Screen-shake strength of a press. Zero stops the shaking. */
    private static final Lab.Value PRESS_SHAKE = Lab.SERVER.def("ruin.breach.press_shake", 0.14, 0, 0.6, 0.02);
    /** Most solid blocks cracked ahead of a carve. Zero disables. */
    private static final Lab.Value CRACKS = Lab.SERVER.def("ruin.breach.cracks", 40, 0, 120, 1);
    /** Seams around the rim of an opened wave; zero disables. */
    private static final Lab.Value RIM = Lab.SERVER.def("ruin.breach.rim", 10, 0, 40, 1);
    /** Peak crack stage of the rim seams. */
    private static final Lab.Value RIM_STAGE = Lab.SERVER.def("ruin.breach.rim_stage", 5, 1, 9, 1);

    /** Density of the fine dust poured from the overhang; zero disables. */
    private static final Lab.Value POUR = Lab.SERVER.def("ruin.breach.pour", 1, 0, 3, 0.1);
    /** How long the pour lasts, in ticks. */
    private static final Lab.Value POUR_LIFE = Lab.SERVER.def("ruin.breach.pour_life", 80, 0, 200, 1);
    /** Strength of the smoke gust out of the far side on a breakthrough; zero disables. */
    private static final Lab.Value THROUGH = Lab.SERVER.def("ruin.breach.through", 1, 0, 3, 0.1);

    /** Volume and pitch of the bore's grinding loop. */
    private static final Lab.Value GRIND_VOL = Lab.SERVER.def("ruin.breach.grind_vol", 1.0, 0, 3, 0.05);
    private static final Lab.Value GRIND_PITCH = Lab.SERVER.def("ruin.breach.grind_pitch", 1.45, 0.5, 2, 0.05);
    
    /** Lifetime of a thrown chunk, in ticks. */
    private static final int CHUNK_LIFE = 50;
    /** Debris puffs per opened wave. */
    private static final int PUFFS = 24;
    /**
     * Passed to Fx.shake as the radius, duration and fade of the press shake.
     */
    private static final double PRESS_SHAKE_RADIUS = 10.0;
    private static final int PRESS_SHAKE_TICKS = 2;
    private static final int PRESS_SHAKE_FADE = 6;
    private static final int CRACK_BURST_LIFE = 14;
    /** Ticks a rim seam takes to open, and to close again. */
    private static final int RIM_OPEN = 3;
    private static final int RIM_CLOSE = 8;
    /** The pour drops dust once every this many ticks. */
    private static final int POUR_EVERY = 5;
    private static final int CRUMBLE_EVERY = 5;
    private static final int CRUNCH_BUCKET = 6;
    private static final int CRUNCH_WINDOW = 3;
    private static final int GRIND_SWELL = 5;

    /** Where the bore's ash appears: the hand's offset to the side, below and ahead of the eye. */
    private static final double PALM_SIDE = 0.34;
    private static final double PALM_DROP = 0.30;
    private static final double PALM_REACH = 0.85;

    /** Crack stage snapped onto blocks ahead of the bore. */
    private static final int SNAP_STAGE = 8;

    /** The large dust cloud of the breakthrough gust. */
    private static final DustParticleOptions ASH_CLOUD = Fx.dust(0x9A958F, 2.5f);
    private RuinBreachFx() {}

    /** Loads the class so the lab keys above are registered. */
    public static void preloadLabKeys() {}

    /**
     * The palm pressed against the wall face: a crack flash, ash, breaking sounds and a brief shake.
     */
    static void press(ServerLevel level, ServerPlayer player, Vec3 faceCenter, Vec3 normal) {
        RuinFx.slamHand(player);

        // Moved 0.06 normals off the face so the flash and the ash start in front of the wall
        // rather than inside the block.
        Vec3 at = faceCenter.add(normal.scale(0.06));

        Vfx.effect(VfxEntity.Kind.RUIN_CRACK_FLASH, at).scale(1.4).color(0x2B2826, 0x9A958F)
                .lifetime(CRACK_BURST_LIFE).along(normal).spawn(level);

        // The fallout under the fist.
        level.sendParticles(ParticleTypes.ASH, at.x, at.y, at.z, 30,
                0.4, 0.4, 0.4, 0.01);
        level.sendParticles(ParticleTypes.WHITE_ASH, at.x, at.y, at.z, 8,
                0.35, 0.35, 0.35, 0.02);
        // The hand ash sits a further 0.30 normals out, clear of the particle burst at the face.
        RuinFx.handAsh(level, at.add(normal.scale(0.30)), 3f);

        // Stone breaking under the palm.
        Fx.sound(level, at, SoundEvents.DRIPSTONE_BLOCK_BREAK, SoundSource.PLAYERS, 1f, 0.55f);
        Fx.sound(level, at, SoundEvents.DEEPSLATE_BREAK, SoundSource.PLAYERS, 0.8f, 0.5f);

        // Brief shake near the impact.
        float shake = PRESS_SHAKE.getF();
        if (shake > 0f) {
            Fx.shake(level, at, PRESS_SHAKE_RADIUS, shake, PRESS_SHAKE_TICKS, PRESS_SHAKE_FADE);
        }
    }

    /**
     * Cracks spreading over the solid blocks about to be carved, lasting {@code ticks}. Air and
     * blocks without collision are skipped.
     */
    static void crackAhead(ServerLevel level, List<BlockPos> positions, int ticks) {
        // At least one tick, so a zero or negative duration still shows a crack.
        int life = Math.max(1, ticks);
        forSolid(level, positions, pos -> RuinCracks.sweep(level, pos, 9, 0, life, 0, 1));
    }

    /**
     * Cracks snapped onto the solid blocks ahead of the bore, held until just before they are carved.
     */
    static void snapAhead(ServerLevel level, List<BlockPos> positions, int ticks) {
        // Released one tick before the carve reaches the block. For example, ticks 5 gives a hold
        // of 4, and ticks 0 or 1 gives 0.
        int hold = Math.max(0, ticks - 1);
        forSolid(level, positions, pos -> RuinCracks.snap(level, pos, SNAP_STAGE, 0, hold));
    }

    /**
     * Runs {@code crack} across up to {@link #CRACKS} solid blocks of {@code positions}, in list order.
     */
    private static void forSolid(ServerLevel level, List<BlockPos> positions, Consumer<BlockPos> crack) {
        // One budget for the whole list. Skipped air and non-colliding blocks don't use it up, and
        // a budget of zero cracks nothing.
        int cracks = CRACKS.getI();
        for (BlockPos pos : positions) {
            if (cracks <= 0) return;
            BlockState state = level.getBlockState(pos);
            if (state.isAir() || state.getCollisionShape(level, pos).isEmpty()) continue;
            crack.accept(pos);
            cracks--;
        }
    }

    /**
     * A carved wave opening: debris puffs and chunks, seams around its rim, dust pouring from the
     * ceiling above and a crumble sound.
     *
     * <p>{@code boreRim}, when given, is the bore's set of rim positions already seamed: those are
     * skipped, and new seams are added to it.
     */
    static void opened(ServerLevel level, List<RemovedBlock> blocks, int openTicks,
                       Predicate<BlockPos> carving, @Nullable LongSet boreRim) {
        if (blocks.isEmpty()) {
            return;
        }
        // A non-null rim set is what marks the call as coming from a bore.
        boolean bore = boreRim != null;
        // The bore uses its own puff and chunk counts.
        crumble(level, blocks, bore ? BORE_PUFFS.getI() : PUFFS, bore ? BORE_CHUNKS.getI() : CHUNKS.getI());
        rim(level, blocks, openTicks, carving, boreRim);
        pour(level, blocks);

        Vec3 mid = RuinGroundFx.centre(blocks);
        // Keyed by area, so waves opening in the same area share one key for the crumble sound.
        if (RuinFxClock.once(level, "ruin_breach_crumble_" + RuinGroundFx.areaKey(mid), 5)) {
            // Pitch ranges from 0.5 to 0.58, and the second sound is 0.05 higher.
            float pitch = 0.5F + 0.08F * level.random.nextFloat();
            Fx.sound(level, mid, SoundEvents.GRAVEL_BREAK, SoundSource.PLAYERS, bore ? 0.8f : 1.1f, pitch);
            Fx.sound(level, mid, SoundEvents.DEEPSLATE_BREAK, SoundSource.PLAYERS, bore ? 0.6f : 0.9f, pitch + 0.05f);
        }
    }

    private static void crumble(ServerLevel level, List<RemovedBlock> blocks, int puffs, int chunks) {
        RandomSource random = level.random;

        // Block debris, falling dust and ash, spread evenly over the opened blocks.
        int step = Math.max(1, (blocks.size() + Math.max(1, puffs) - 1) / Math.max(1, puffs));
        // A puff count of zero skips the loop entirely.
        for (int i = 0; puffs > 0 && i < blocks.size(); i += step) {
            RemovedBlock block = blocks.get(i);
            Vec3 c = Vec3.atCenterOf(block.pos());
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, block.state()),
                    c.x, c.y, c.z, 8, 0.35, 0.35, 0.35, 0.05);
            level.sendParticles(new BlockParticleOption(ParticleTypes.FALLING_DUST, block.state()),
                    c.x, c.y, c.z, 4, 0.4, 0.4, 0.4, 0.0);
            level.sendParticles(ParticleTypes.ASH, c.x, c.y, c.z, 4, 0.4, 0.4, 0.4, 0.01);
        }

        // Chunks come from solid blocks only and land on their column's floor.
        List<RemovedBlock> solid = RuinGroundFx.solid(level, blocks);
        Map<Long, Integer> floorOf = RuinGroundFx.columnFloors(blocks);
        // Picks are made with replacement, so a block may be thrown twice. There are never more
        // chunks than solid blocks.
        int n = Math.min(chunks, solid.size());
        for (int i = 0; i < n; i++) {
            RemovedBlock block = solid.get(random.nextInt(solid.size()));
            // A block whose column has no recorded floor lands at its own height.
            int floor = floorOf.getOrDefault(RuinGroundFx.columnKey(block.pos()), block.pos().getY());
            // Size ranges from 0.40 to 0.70. Velocity is up to ±0.04 sideways and 0.03 to 0.08
            // upward.
            double size = 0.40 + random.nextDouble() * 0.30;
            Vec3 velocity = new Vec3((random.nextDouble() - 0.5) * 0.08,
                    0.03 + random.nextDouble() * 0.05,
                    (random.nextDouble() - 0.5) * 0.08);
            RuinGroundFx.throwChunk(level, block, size, size, size, velocity, floor, CHUNK_LIFE,
                    6f + random.nextFloat() * 10f);
        }
    }

    private static void rim(ServerLevel level, List<RemovedBlock> blocks, int openTicks,
                            Predicate<BlockPos> carving, @Nullable LongSet boreRim) {
        int max = boreRim != null ? BORE_RIM.getI() : RIM.getI();
        if (max <= 0) {
            return;
        }

        // The rim: solid neighbours of the opened blocks that are neither opened nor being carved.
        LongSet gone = new LongOpenHashSet();
        blocks.forEach(b -> gone.add(b.pos().asLong()));
        LongSet seen = new LongOpenHashSet();
        List<BlockPos> rim = new ArrayList<>();
        for (RemovedBlock block : blocks) {
            for (Direction d : Direction.values()) {
                BlockPos n = block.pos().relative(d);
                long key = n.asLong();
                // seen.add only runs for positions that weren't opened, so a neighbour shared by
                // several opened blocks is tested once. Blocks still being carved are left out
                // because a later wave takes them.
                if (gone.contains(key) || !seen.add(key) || carving.test(n) || (boreRim != null && boreRim.contains(key))) {
                    continue;
                }
                BlockState state = level.getBlockState(n);
                if (!state.isAir() && !state.getCollisionShape(level, n).isEmpty()) {
                    rim.add(n);
                }
            }
        }

        int stage = RIM_STAGE.getI();
        // Open, hold and close add up to openTicks. For example, 40 gives a hold of 29. Below 11
        // the hold is 0, and a seam still lasts 11 ticks.
        int hold = Math.max(0, openTicks - RIM_OPEN - RIM_CLOSE);
        // At most max seams, spread evenly over the rim.
        int step = Math.max(1, (rim.size() + max - 1) / max);
        // A random start so repeated openings don't seam the same spots.
        int offset = rim.isEmpty() ? 0 : level.random.nextInt(step);
        for (int i = offset; i < rim.size(); i += step) {
            BlockPos pos = rim.get(i);
            // Peak is the stage or one below it, so with RIM_STAGE 1 it can be 0.
            int peak = stage - level.random.nextInt(2);
            if (boreRim != null) {
                // Recorded before snapping, so later openings of the same bore skip this spot.
                boreRim.add(pos.asLong());
                // Bore seams are snapped and held rather than swept closed.
                RuinCracks.snap(level, pos, peak, 0, hold + RIM_OPEN);
            } else {
                RuinCracks.sweep(level, pos, peak, 0, RIM_OPEN, hold, RIM_CLOSE);
            }
        }
    }

    /**
     * Fine dust falling from the ceiling above the opened columns, every {@link #POUR_EVERY} ticks
     * for {@link #POUR_LIFE} ticks; {@link #POUR}=0 turns it off.
     */
    private static void pour(ServerLevel level, List<RemovedBlock> blocks) {
        float density = POUR.getF();
        int life = POUR_LIFE.getI();
        if (density <= 0 || life <= 0) {
            return;
        }

        List<BlockPos> tops = new ArrayList<>();
        Map<Long, Integer> topOf = new HashMap<>();
        for (RemovedBlock block : blocks) {
            // Highest opened Y per column. Only that block gets dust from the ceiling above it.
            topOf.merge(RuinGroundFx.columnKey(block.pos()), block.pos().getY(), Math::max);
        }
        for (RemovedBlock block : blocks) {
            if (topOf.get(RuinGroundFx.columnKey(block.pos())) == block.pos().getY()) {
                tops.add(block.pos());
            }
        }
        // Density 1 drops 2 particles and density 3 drops 6. Density 0.1 rounds to 0 and is lifted
        // to 1.
        int count = Math.max(1, Math.round(density * 2f));
        RuinFxClock.every(level, life, t -> {
            if (t % POUR_EVERY != 0 || tops.isEmpty()) {
                return;
            }
            BlockPos top = tops.get(level.random.nextInt(tops.size()));
            // The ceiling is read at each drop, and the dust takes that block's state.
            BlockPos ceiling = top.above();
            BlockState state = level.getBlockState(ceiling);
            // Only under a solid, dry ceiling.
            if (state.isAir() || !state.getFluidState().isEmpty()) {
                return;
            }
            // Just under the ceiling, near the top of the opened block.
            double y = top.getY() + 0.95;
            level.sendParticles(new BlockParticleOption(ParticleTypes.FALLING_DUST, state),
                    top.getX() + 0.5, y, top.getZ() + 0.5, count, 0.35, 0.02, 0.35, 0.0);
        });
    }

    /**
     * A wave reappearing: the settle burst plus a grind sound. The chunks don't return.
     */
    static void restored(ServerLevel level, List<RemovedBlock> blocks) {
        RuinGroundFx.settle(level, blocks, 12);
        Vec3 mid = RuinGroundFx.centre(blocks);
        if (RuinFxClock.once(level, "ruin_grind_" + RuinGroundFx.areaKey(mid), 12)) {
            Fx.sound(level, mid, AwakenedSounds.RUIN_GRIND.get(), SoundSource.BLOCKS, 0.4f, 0.9f);
        }
    }

    /**
     * The breakthrough gust: large smoke pushed out along {@code dir}, an ash cloud around the hole,
     * debris of the last block and breaking sounds.
     */
    static void breakthrough(ServerLevel level, Vec3 at, Vec3 dir, BlockState last) {
        float k = THROUGH.getF();
        if (k <= 0) return;
        // Strength 1 gives 6 smoke puffs, 0.1 gives 1, and 3 gives 18. The cloud, ash and debris
        // scale from the same n.
        int n = Math.max(1, Math.round(6 * k));
        RandomSource random = level.random;

        for (int i = 0; i < n; i++) {
            // Per-particle jitter around the push along dir.
            double push = 0.08 + random.nextDouble() * 0.12;
            double sx = (random.nextDouble() - 0.5) * 0.08;
            double sy = (random.nextDouble() - 0.5) * 0.06;
            double sz = (random.nextDouble() - 0.5) * 0.08;
            // A count of zero sends one particle whose offsets act as its velocity, scaled by the
            // speed 1.0. The extra 0.01 lifts it slightly.
            level.sendParticles(ParticleTypes.LARGE_SMOKE, at.x, at.y, at.z, 0,
                    dir.x * push + sx, dir.y * push + sy + 0.01, dir.z * push + sz, 1.0);
        }

        // One cloud around the hole.
        level.sendParticles(ASH_CLOUD, at.x, at.y, at.z, n * 2,
                0.80, 0.80, 0.80, 0.0);
        level.sendParticles(ParticleTypes.ASH, at.x, at.y, at.z, n * 4,
                0.90, 0.90, 0.90, 0.02);
        // Air has no block particles to show, so its debris is skipped.
        if (!last.isAir()) {
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, last),
                    at.x, at.y, at.z, n * 3, 0.60, 0.60, 0.60, 0.12);
        }
        Fx.sound(level, at, SoundEvents.GRAVEL_BREAK, SoundSource.PLAYERS, 1.1f, 0.60f);
        Fx.sound(level, at, SoundEvents.TUFF_BREAK, SoundSource.PLAYERS, 0.8f, 0.50f);
    }

    /**
     * One tick of a bore: keeps the grinding loop at the drill head, plays the head block's break
     * sound on the beat while moving, and puts ash at the hand every four ticks.
     */
    static void boreTick(ServerLevel level, ServerPlayer player, String key,
                                 Vec3 head, int age, boolean moving) {
        // Loop volume ramps up over 5 ticks, and is quieter while the drill stands still.
        float env = Math.min(1f, (age + 1) / 5f) * (moving ? 1f : 0.55f);

        LoopSound.keepAt(level, key, head, AwakenedSounds.RUIN_RUMBLE.get(), SoundSource.PLAYERS,
                GRIND_VOL.getF() * env, GRIND_PITCH.getF());

        // The head block's break sound on the carve's beat, only while moving.
        if (moving && RuinFx.beat(age, key.hashCode(), 6, 3)) {
            // The drill head's block, with coordinates floored.
            BlockPos at = BlockPos.containing(head);
            BlockState state = level.getBlockState(at);
            // An air head block plays no break sound.
            if (!state.isAir()) {
                Fx.sound(level, head, state.getSoundType().getBreakSound(),
                        SoundSource.PLAYERS, 0.9f, 0.5f + 0.1f * level.random.nextFloat());
            }
        }

        // Includes age 0, so ash appears on the bore's first tick.
        if (age % 4 == 0) {
            Vec3 palm = AimUtil.shoulderHand(player, false, PALM_SIDE, PALM_DROP, PALM_REACH);
            RuinFx.handAsh(level, palm, 0.6f);
        }
    }

    /** The bore ended: stops its loop. */
    static void boreStop(ServerLevel level, String key) {
        // Needs the same key that boreTick used, or the loop keeps playing.
        LoopSound.stopAt(level, key);
    }
}
