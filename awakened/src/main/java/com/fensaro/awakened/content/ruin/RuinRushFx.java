package com.fensaro.awakened.content.ruin;

import com.fensaro.awakened.content.AwakenedSounds;
import com.fensaro.awakened.content.vfx.Vfx;
import com.fensaro.awakened.core.Fx;
import com.fensaro.awakened.core.Lab;
import com.fensaro.awakened.core.LoopSound;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Server-side visuals and sounds of the ruin rush: the dash start and its floor trail, contact,
 * wall bumps, the end plant, the drag of a caught body, and the wall hit and wall slam.
 */
public final class RuinRushFx {

    // ── Lab tunables ─────────────────────────────────────────────────────────
    private static final Lab.Value TRAIL_PEAK = Lab.SERVER.def("ruin.rush.trail_peak", 7.0, 2.0, 9.0, 1.0);
    private static final Lab.Value TRAIL_WIDTH = Lab.SERVER.def("ruin.rush.trail_width", 0.45, 0.0, 1.5, 0.05);
    private static final Lab.Value TRAIL_OPEN = Lab.SERVER.def("ruin.rush.trail_open", 3.0, 1.0, 12.0, 1.0);
    private static final Lab.Value TRAIL_HOLD = Lab.SERVER.def("ruin.rush.trail_hold", 30.0, 0.0, 120.0, 1.0);
    private static final Lab.Value TRAIL_CELLS = Lab.SERVER.def("ruin.rush.trail_cells", 6.0, 1.0, 16.0, 1.0);
    // ticks between chunks thrown off the hand
    private static final Lab.Value CHUNK_EVERY = Lab.SERVER.def("ruin.rush.chunk_every", 5.0, 0.0, 20.0, 1.0);
    private static final Lab.Value CHUNK_SIZE = Lab.SERVER.def("ruin.rush.chunk_size", 0.26, 0.1, 0.6, 0.02);
    private static final Lab.Value HAND_SIDE = Lab.SERVER.def("ruin.rush.hand_side", 0.42, 0.0, 1.0, 0.02);
    private static final Lab.Value HAND_BACK = Lab.SERVER.def("ruin.rush.hand_back", 0.3, -0.5, 1.0, 0.05);
    private static final Lab.Value PLANT = Lab.SERVER.def("ruin.rush.plant", 1.7, 0.5, 4.0, 0.1);
    private static final Lab.Value SKID_VOL = Lab.SERVER.def("ruin.rush.skid_vol", 0.7, 0.0, 1.5, 0.05);
    private static final Lab.Value RUMBLE_VOL = Lab.SERVER.def("ruin.rush.rumble_vol", 0.45, 0.0, 1.5, 0.05);
    private static final Lab.Value RUMBLE_PITCH = Lab.SERVER.def("ruin.rush.rumble_pitch", 1.35, 0.5, 2.0, 0.05);
    private static final Lab.Value THUD_SHAKE = Lab.SERVER.def("ruin.rush.thud_shake", 0.12, 0.0, 0.5, 0.02);
    // the drag, a body torn along the ground
    private static final Lab.Value SCRAPE_VOL = Lab.SERVER.def("ruin.drag.scrape_vol", 0.6, 0.0, 1.5, 0.05);
    private static final Lab.Value SCRAPE_PITCH = Lab.SERVER.def("ruin.drag.scrape_pitch", 0.5, 0.3, 1.2, 0.05);
    private static final Lab.Value DRAG_GRIT = Lab.SERVER.def("ruin.drag.grit", 3.0, 0.0, 8.0, 1.0);
    private static final Lab.Value DRAG_CRUMBLE = Lab.SERVER.def("ruin.drag.crumble", 2.0, 0.0, 8.0, 1.0);
    private static final Lab.Value DRAG_CHUNK_EVERY = Lab.SERVER.def("ruin.drag.chunk_every", 4.0, 0.0, 20.0, 1.0);
    private static final Lab.Value DRAG_CRACK_GROW = Lab.SERVER.def("ruin.drag.crack_grow", 40.0, 5.0, 160.0, 1.0);
    // the wall slam
    private static final Lab.Value SLAM_SHAKE = Lab.SERVER.def("ruin.slam.shake", 0.32, 0.0, 0.8, 0.02);
    private static final Lab.Value SLAM_CHIPS = Lab.SERVER.def("ruin.slam.chips", 26.0, 0.0, 60.0, 1.0);
    private static final Lab.Value SLAM_WALL_RADIUS = Lab.SERVER.def("ruin.slam.wall_radius", 2.0, 0.0, 4.0, 1.0);
    private static final Lab.Value SLAM_WALL_CHUNKS = Lab.SERVER.def("ruin.slam.wall_chunks", 6.0, 0.0, 16.0, 1.0);
    private static final Lab.Value SLAM_CHUNK_SIZE = Lab.SERVER.def("ruin.slam.chunk_size", 0.34, 0.1, 0.8, 0.02);

    // looping sound slots
    private static final String SKID_LOOP = "ruin_rush_skid";
    private static final String RUMBLE_LOOP = "ruin_rush_rumble";
    private static final String DRAG_LOOP = "ruin_rush_drag";

    // flakes shed off a gripped body
    private static final ParticleOptions FLAKE =
            new BlockParticleOption(ParticleTypes.BLOCK, Blocks.LIGHT_GRAY_CONCRETE_POWDER.defaultBlockState());
    private static final ParticleOptions DARK_FLAKE =
            new BlockParticleOption(ParticleTypes.BLOCK, Blocks.TUFF.defaultBlockState());

    private static final float RUSH_ROT = 0.7F;
    private static final float DRAG_ROT = 0.9F;
    private static final double TRAIL_STEP = 0.5;
    /**
     * The fixed closing phase of a trail crack; it is part of the once-window in crackFloor.
     */
    private static final int TRAIL_CLOSE = 10;
    private static final int STRIDE_BUCKET = 6;
    private static final int STRIDE_WINDOW = 3;
    private static final int CHUNK_WINDOW = 3;
    private static final int CHUNK_LIFE = 28;
    private static final int WALL_CHUNK_LIFE = 44;
    private static final int DRAG_CRACK_HOLD = 34;
    private static final int CONTACT_CRACK_PEAK = 4;
    private static final int WALL_CRACK_HOLD = 40;
    private static final int BUMP_CRACK_PEAK = 6;
    private static final int BUMP_CRACK_HOLD = 30;
    private static final double FOOT_CRACK_RADIUS = 1.3;
    private static final int FOOT_CRACK_BLOCKS = 7;
    private static final double PLANT_DEAD_MUL = 1.5;
    private static final int PLANT_CRACK_HOLD = 30;
    private static final int PLANT_CRACK_BLOCKS = 13;

    private RuinRushFx() {}

    static void preloadLabKeys() {} // calling this runs class init, which registers every tunable above

    // ── START: arm up, the floor you launched from gives under your foot ──────

    static void start(ServerLevel level, ServerPlayer caster, Vec3 dir) {
        RuinArm.set(caster, RUSH_ROT);
        Vec3 origin = caster.position();
        // the launch: a fan of grit and a crack stamp where the dash starts
        Fx.Floor floor = Fx.floorUnder(level, origin.x, origin.y - 0.2, origin.z, 3);
        if (floor != null) {
            Fx.debrisFan(level, new BlockParticleOption(ParticleTypes.BLOCK, floor.state()),
                    origin.add(0, 0.1, 0), 10, 15, 50, 0.12, 0.30);
            RuinCracks.stamp(level, new Vec3(origin.x, floor.topY(), origin.z), 0.8, 6, 20, 4);
        }
        Fx.burst(level, RuinFx.ASH_DUST, origin.add(0, 0.3, 0), 8, 0.3, 0.03);
        Fx.sound(level, origin, SoundEvents.GRAVEL_BREAK, SoundSource.PLAYERS, 0.8f, 0.50f);
        Fx.sound(level, origin, SoundEvents.DEEPSLATE_STEP, SoundSource.PLAYERS, 0.7f, 0.60f);
    }

    // ── TICK: the two loops, the trail under your feet, the stone taken into your hand ────

    /**
     * One dash step. Keeps both loops alive, cracks the floor across the segment crossed, and
     * throws grit, dust and chunks where the hand drags along the floor.
     */
    static void trail(ServerLevel level, ServerPlayer caster, Vec3 from, Vec3 to, Vec3 dir, int dashTicks) {
        LoopSound.keep(caster, SKID_LOOP, SoundEvents.BRUSH_GRAVEL, SoundSource.PLAYERS, SKID_VOL.getF(), 0.8f);
        LoopSound.keep(caster, RUMBLE_LOOP, AwakenedSounds.RUIN_RUMBLE.get(), SoundSource.PLAYERS,
                RUMBLE_VOL.getF(), RUMBLE_PITCH.getF());

        // the hand is held to one side and a touch behind
        Vec3 side = new Vec3(-dir.z, 0, dir.x);
        // With the defaults and dir = (0, 0, 1), the offset is (-0.42, 0, -0.3): 0.42 along side
        // and 0.3 behind.
        Vec3 offset = side.scale(HAND_SIDE.get()).subtract(dir.scale(HAND_BACK.get()));
        // The hand offset goes in as wake's last argument and is added to each step centre for the
        // hand crack.
        wake(level, from, to, side, offset);

        // grit and dust where the hand meets the floor
        Vec3 hand = to.add(offset);
        Fx.Floor floor = Fx.floorUnder(level, hand.x, hand.y + 0.6, hand.z, 4);
        // With no floor within 4 blocks of the hand there is no grit, no chunks and no footfall.
        // The loops and the wake cracks above have already run.
        if (floor == null) return;
        Vec3 body = new Vec3(hand.x, floor.topY(), hand.z);
        RandomSource r = level.random;
        // Count 0 makes the three offsets a velocity. Grit goes back against dir at 0.22 with
        // ±0.05 jitter, and upward at 0.16 to 0.26.
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, floor.state()),
                body.x, body.y + 0.1, body.z, 0, -dir.x * 0.22 + (r.nextDouble() - 0.5) * 0.1,
                0.16 + r.nextDouble() * 0.1, -dir.z * 0.22 + (r.nextDouble() - 0.5) * 0.1, 1);
        level.sendParticles(new BlockParticleOption(ParticleTypes.FALLING_DUST, floor.state()),
                body.x, body.y + 0.25, body.z, 2, 0.25, 0.08, 0.25, 0);
        Vec3 mid = from.add(to).scale(0.5).add(0, 0.9, 0);
        level.sendParticles(ParticleTypes.ASH, mid.x, mid.y, mid.z, 2, 0.3, 0.45, 0.3, 0.015);
        // Hand ash comes on every third dash tick.
        if (dashTicks % 3 == 0) RuinFx.handAsh(level, body.add(0, 0.25, 0), 1f);

        // chunks thrown back off the hand on a beat
        int chunkEvery = CHUNK_EVERY.getI();
        // Setting chunk_every to 0 turns hand chunks off before beat is reached. The window never
        // exceeds the period.
        if (chunkEvery > 0 && RuinFx.beat(dashTicks, caster.getId(), chunkEvery, Math.min(chunkEvery, CHUNK_WINDOW))) {
            // The (r - 0.3) jitter runs from -0.3 to 0.7, so chunks lean toward +side: -0.036 to
            // +0.084 along side.
            Vec3 velocity = new Vec3(-dir.x * 0.12 + side.x * (r.nextDouble() - 0.3) * 0.12,
                    0.24 + r.nextDouble() * 0.1, -dir.z * 0.12 + side.z * (r.nextDouble() - 0.3) * 0.12);
            chunk(level, body.add(0, 0.15, 0), floor.state(), CHUNK_SIZE.get(), velocity, body.y, CHUNK_LIFE);
        }
        // the footfall, paced on a beat
        if (RuinFx.beat(dashTicks, caster.getId(), STRIDE_BUCKET, STRIDE_WINDOW)) {
            Fx.sound(level, body, SoundEvents.GRAVEL_STEP, SoundSource.PLAYERS, 0.5f, 0.60f + 0.10f * r.nextFloat());
            Fx.sound(level, body, floor.state().getSoundType().getBreakSound(),
                    SoundSource.PLAYERS, 0.45f, 0.55f + 0.10f * r.nextFloat());
        }
    }

    // ── CONTACT: you hit them and the stones go on it ────────────────────────

    static void pass(ServerLevel level, LivingEntity body) {
        Vec3 feet = body.position();
        Vec3 chest = feet.add(0, body.getBbHeight() * 0.5, 0);
        Fx.Floor floor = Fx.floorUnder(level, feet.x, feet.y + 0.2, feet.z, 3);
        if (floor != null) {
            Fx.debrisFan(level, new BlockParticleOption(ParticleTypes.BLOCK, floor.state()),
                    feet.add(0, 0.15, 0), 8, 20, 60, 0.10, 0.28);
        }
        Fx.burst(level, RuinFx.CRACK_DUST, chest, 10, 0.3, 0.03);
        Fx.burst(level, ParticleTypes.WHITE_ASH, chest, 8, 0.35, 0.02);
        Fx.sound(level, chest, SoundEvents.DEEPSLATE_HIT, SoundSource.PLAYERS, 0.6f, 0.60f);
    }

    // ── BUMP: the dash runs into a wall ──────────────────────────────────────

    static void bump(ServerLevel level, ServerPlayer caster, @Nullable BlockHitResult wall) {
        // Without a struck block, the thud lands at the caster's mid-height.
        Vec3 at = wall != null ? wall.getLocation() : caster.position().add(0, caster.getBbHeight() * 0.5, 0);
        if (wall != null) {
            BlockState state = level.getBlockState(wall.getBlockPos());
            // a crack web on the struck face
            RuinCracks.wall(level, wall.getBlockPos(), wall.getDirection(),
                    1, BUMP_CRACK_PEAK, BUMP_CRACK_HOLD);
            // chips off the struck block
            Fx.blockSpall(level, at, state, 8);
            level.sendParticles(new BlockParticleOption(ParticleTypes.FALLING_DUST, state),
                    at.x, at.y + 0.4, at.z, 6, 0.4, 0.3, 0.4, 0);
        }
        thud(level, caster, at, 0.8f);
    }

    // ── END: planted, the ground marked under the stand, and the silence that follows ──

    static void end(ServerLevel level, ServerPlayer caster, boolean stoppedDead) {
        silence(caster);
        Vec3 feet = caster.position();
        // A dead stop widens the plant by 1.5: default 1.7 becomes 2.55. The stamp then uses 60%
        // of that (1.02 or 1.53) and the dust spread 30% (0.51 or 0.765).
        double radius = PLANT.get() * (stoppedDead ? PLANT_DEAD_MUL : 1.0);
        Fx.Floor floor = Fx.floorUnder(level, feet.x, feet.y + 0.2, feet.z, 3);
        if (floor != null) {
            Vec3 base = new Vec3(feet.x, floor.topY(), feet.z);
            // a dead stop plants harder: a wider stamp, more spokes, more dust
            RuinCracks.stamp(level, base, radius * 0.6, stoppedDead ? 8 : 6,
                    PLANT_CRACK_HOLD, PLANT_CRACK_BLOCKS);
            level.sendParticles(new BlockParticleOption(ParticleTypes.DUST_PILLAR, floor.state()),
                    base.x, base.y + 0.1, base.z, stoppedDead ? 24 : 12,
                    radius * 0.3, 0.05, radius * 0.3, 0);
            Fx.debrisFan(level, new BlockParticleOption(ParticleTypes.BLOCK, floor.state()),
                    base.add(0, 0.1, 0), stoppedDead ? 22 : 12, 15, 55, 0.12, stoppedDead ? 0.4 : 0.3);
        }
        Fx.burst(level, RuinFx.ASH_DUST, feet.add(0, 0.2, 0), stoppedDead ? 12 : 6, 0.35, 0.02);
        Fx.burst(level, ParticleTypes.WHITE_ASH, feet.add(0, 0.4, 0), stoppedDead ? 14 : 8, 0.5, 0.02);
        Fx.sound(level, feet, SoundEvents.GRAVEL_BREAK, SoundSource.PLAYERS, 0.8f, 0.50f);
        Fx.sound(level, feet, SoundEvents.SAND_BREAK, SoundSource.PLAYERS, 0.6f, 0.55f);
        if (stoppedDead) {
            Fx.sound(level, feet, SoundEvents.DEEPSLATE_BREAK, SoundSource.PLAYERS, 0.9f, 0.45f);
            Fx.shake(level, feet, 14, 0.18f, 1, 8);
        }
    }

    /** Stops the caster's loops and lowers the arm. */
    static void silence(ServerPlayer caster) {
        // Only the caster's two loops stop here; the drag loop on a body needs dragSilence.
        loopsOff(caster);
        RuinArm.off(caster);
    }

    private static void loopsOff(ServerPlayer caster) {
        LoopSound.stop(caster, SKID_LOOP);
        LoopSound.stop(caster, RUMBLE_LOOP);
    }

    // ── CATCH: you took hold, the thing under your hand comes apart ──────────

    static void catchBody(ServerLevel level, ServerPlayer caster, LivingEntity target, Vec3 at) {
        RuinArm.set(caster, DRAG_ROT);
        Fx.burst(level, RuinFx.CRACK_DUST, at, 10, 0.2, 0.04);
        Fx.burst(level, ParticleTypes.WHITE_ASH, at, 12, 0.3, 0.02);
        crumble(level, target, 6);
        Fx.sound(level, at, SoundEvents.GRAVEL_BREAK, SoundSource.PLAYERS, 0.8f, 0.55f);
        thud(level, caster, at, 0.9f);
    }

    // ── DRAG TICK: the ground they leave, the weight of it under your hand ────

    static void dragTick(ServerLevel level, ServerPlayer caster, LivingEntity target, Vec3 from, Vec3 to, Vec3 dir, int dragTicks) {
        // The scrape loop is keyed to the dragged body, not the caster. loopsOff leaves it alone;
        // only dragSilence(target) stops it.
        LoopSound.keep(target, DRAG_LOOP, SoundEvents.GRINDSTONE_USE, SoundSource.PLAYERS,
                SCRAPE_VOL.getF(), SCRAPE_PITCH.getF());
        // cracks spread over the dragged body as the drag goes on
        RuinFx.bodyCrack(level, target, RuinStacks.touchPoint(caster, target),
                (float) dragTicks / Math.max(1, DRAG_CRACK_GROW.getI()), dragTicks);
        // flakes shed off the body
        crumble(level, target, DRAG_CRUMBLE.getI());
        // Past an edge with no solid block just below `to`, the drag still sounds, cracks and
        // crumbles the body, but leaves no gouges, grit or chunks.
        BlockPos under = RuinCracks.solidUnder(level, BlockPos.containing(to.x, to.y - 0.05, to.z));
        if (under == null) return;
        // gouges under both sides of the body
        Vec3 side = new Vec3(-dir.z, 0, dir.x);
        // The gouges sit 35% of the body's width to each side; a 0.6-wide body gives 0.21.
        double half = target.getBbWidth() * 0.35;
        crackFloor(level, to.add(side.scale(half)), 9, DRAG_CRACK_HOLD, true);
        crackFloor(level, to.subtract(side.scale(half)), 9, DRAG_CRACK_HOLD, true);

        BlockState floor = level.getBlockState(under);
        double y = to.y;
        RandomSource r = level.random;
        BlockParticleOption grit = new BlockParticleOption(ParticleTypes.BLOCK, floor);
        // grit thrown up from the scrape
        int girt = DRAG_GRIT.getI();
        for (int i = 0; i < girt; i++) {
            // s is in [-1, 1) and spreads the grit across the body's path.
            double s = (r.nextDouble() - 0.5) * 2;
            level.sendParticles(grit, to.x + side.x * s * 0.3, y + 0.1, to.z + side.z * s * 0.3,
                    0, dir.x * 0.25 + side.x * s * 0.2, 0.18 + r.nextDouble() * 0.12,
                    dir.z * 0.25 + side.z * s * 0.2, 1);
        }
        level.sendParticles(new BlockParticleOption(ParticleTypes.FALLING_DUST, floor),
                to.x, y + 0.25, to.z, 2, 0.25, 0.08, 0.25, 0);
        // Back ash comes on every other drag tick.
        if (dragTicks % 2 == 0) {
            Vec3 back = to.add(0, target.getBbHeight() * 0.6, 0);
            level.sendParticles(ParticleTypes.ASH, back.x, back.y, back.z,
                    2, 0.25, 0.3, 0.25, 0.01);
        }
        // chunks thrown out to either side of the body on a beat
        int every = DRAG_CHUNK_EVERY.getI();
        // As with the hand chunks, 0 turns drag chunks off, and the beat is phased by the target's
        // id.
        if (every > 0 && RuinFx.beat(dragTicks, target.getId(), every, Math.min(every, CHUNK_WINDOW))) {
            double sign = r.nextBoolean() ? 1 : -1;
            double out = 0.12 + r.nextDouble() * 0.08;
            Vec3 velocity = new Vec3(side.x * sign * out + dir.x * 0.05, 0.22 + r.nextDouble() * 0.1,
                    side.z * sign * out + dir.z * 0.05);
            // Chunks start 0.1 past the gouge on a randomly chosen side and fly out that same way.
            Vec3 at = to.add(side.scale(sign * (half + 0.1))).add(0, 0.15, 0);
            // Drag chunks are 15% larger than hand chunks: 0.26 becomes 0.299 with the default.
            chunk(level, at, floor, CHUNK_SIZE.get() * 1.15, velocity, y, CHUNK_LIFE);
        }
    }

    /** Stops the scrape loop on the dragged body. */
    static void dragSilence(LivingEntity victim) {
        LoopSound.stop(victim, DRAG_LOOP);
    }

    static void dragRelease(ServerLevel level, LivingEntity victim) {
        dragSilence(victim);
        Vec3 feet = victim.position();
        Fx.burst(level, RuinFx.ASH_DUST, feet.add(0, 0.3, 0), 6, 0.3, 0.02);
        Fx.sound(level, feet, SoundEvents.SAND_BREAK, SoundSource.PLAYERS, 0.5f, 0.60f);
    }

    // ── WALL HIT: pinned, the wall left marked behind them ───────────────────

    static void wallHit(ServerLevel level, ServerPlayer caster, LivingEntity victim, @Nullable BlockHitResult wall) {
        // Both the caster's loops and the body's scrape stop here, but the arm is not lowered.
        loopsOff(caster);
        dragSilence(victim);
        Vec3 at = impactPoint(victim, wall);
        if (wall != null) {
            RuinCracks.wall(level, wall.getBlockPos(), wall.getDirection(), 1,
                    CONTACT_CRACK_PEAK, 7);
            Fx.blockSpall(level, at, level.getBlockState(wall.getBlockPos()), 6);
        }
        crumble(level, victim, 4);
        thud(level, caster, at, 0.9f);
    }

    // ── WALL SLAM: the impact, the ground giving, and him splayed at the base ─

    static void wallSlam(ServerLevel level, ServerPlayer caster, LivingEntity victim, @Nullable BlockHitResult wall) {
        RuinFx.slamHand(caster);
        Vec3 at = impactPoint(victim, wall);
        Vec3 chest = victim.position().add(0, victim.getBbHeight() * 0.5, 0);
        if (wall != null) {
            BlockPos block = wall.getBlockPos();
            BlockState state = level.getBlockState(block);
            Direction face = wall.getDirection();
            // This is the unit normal of the struck face, pointing away from the wall.
            Vec3 out = new Vec3(face.getStepX(), face.getStepY(), face.getStepZ());
            // the wall takes it: cracks, chips, a debris fan, thrown chunks and dust at the impact
            RuinCracks.wall(level, block, face, SLAM_WALL_RADIUS.getI(),
                    9, WALL_CRACK_HOLD);
            Fx.blockSpall(level, at, state, SLAM_CHIPS.getI());
            Fx.debrisFan(level, new BlockParticleOption(ParticleTypes.BLOCK, state),
                    at.add(out.scale(0.1)), 12, -20, 60, 0.12, 0.30);
            wallChunks(level, at, out, state);
            BlockParticleOption dust = new BlockParticleOption(ParticleTypes.FALLING_DUST, state);
            level.sendParticles(dust, at.x, at.y, at.z, 16, 0.5, 0.6, 0.5, 0);
            level.sendParticles(dust, at.x, at.y + 1.0, at.z, 10, 0.6, 0.3, 0.6, 0);
            level.sendParticles(new BlockParticleOption(ParticleTypes.DUST_PILLAR, state),
                    at.x, at.y - 0.4, at.z, 10, 0.4, 0.2, 0.4, 0);
        }
        // the floor cracks under the slammed body
        Vec3 feet = victim.position();
        Fx.Floor floor = Fx.floorUnder(level, feet.x, feet.y + 0.2, feet.z, 3);
        if (floor != null) {
            RuinCracks.stamp(level, new Vec3(feet.x, floor.topY(), feet.z), FOOT_CRACK_RADIUS,
                    8, WALL_CRACK_HOLD, FOOT_CRACK_BLOCKS);
        }
        // a heavy crumble off the body
        crumble(level, victim, 14);

        Fx.burst(level, RuinFx.CRACK_DUST, chest, 14, 0.3, 0.05);
        Fx.burst(level, ParticleTypes.WHITE_ASH, chest, 16, 0.4, 0.03);
        Fx.sound(level, at, SoundEvents.MACE_SMASH_GROUND_HEAVY, SoundSource.PLAYERS, 1.1f, 0.60f);
        Fx.sound(level, at, SoundEvents.DEEPSLATE_BREAK, SoundSource.PLAYERS, 1.0f, 0.50f);
        Fx.sound(level, at, SoundEvents.TUFF_BREAK, SoundSource.PLAYERS, 0.8f, 0.55f);
        Fx.sound(level, at, SoundEvents.ANCIENT_DEBRIS_BREAK, SoundSource.PLAYERS, 0.7f, 0.50f);
        float shake = SLAM_SHAKE.getF();
        Fx.shake(level, at, 20, shake, 2, 12);
        // The caster feels 40% of the slam shake at their eyes; the default 0.32 gives 0.128.
        Fx.shakeFor(caster, caster.getEyePosition(), 20, shake * 0.4f, 1, 8);
    }

    // ── internals ────────────────────────────────────────────────────────────

    /**
     * Cracks the floor along the segment just crossed: under the hand, under the body and, with a
     * trail width set, on both sides, spending at most TRAIL_CELLS new cracks per call.
     */
    private static void wake(ServerLevel level, Vec3 from, Vec3 to, Vec3 side, Vec3 body) {
        Vec3 seg = to.subtract(from);
        double length = seg.horizontalDistance();
        // There is at least one step even for a zero-length segment, one every half block. For
        // example, 1.3 blocks gives 3 steps, at 1/3, 2/3 and the end. Steps start at i = 1, so
        // `from` is not sampled; it was the previous call's `to`.
        int steps = Math.max(1, Mth.ceil(length / TRAIL_STEP));
        int peak = TRAIL_PEAK.getI();
        double width = TRAIL_WIDTH.get();
        int hold = TRAIL_HOLD.getI();
        int budget = TRAIL_CELLS.getI();
        // The budget caps new cracks per call (default 6). It is spent in step order: hand first,
        // then body, then the two sides. A small budget therefore marks the hand line before
        // anything else.
        for (int i = 1; i <= steps && budget > 0; i++) {
            Vec3 center = from.add(seg.scale((double) i / steps));
            // under the hand
            if (crackFloor(level, center.add(body), 9, hold, true)) budget--;
            // under the body
            if (budget > 0 && crackFloor(level, center, peak, hold, true)) budget--;
            // either side, without crumble
            if (width > 0) {
                // Side cracks sit 2 below the peak (default 7 gives 5). TRAIL_PEAK's floor of 2
                // keeps this at 0 or more.
                if (budget > 0 && crackFloor(level, center.add(side.scale(width)),
                        peak - 2, hold, false)) budget--;
                if (budget > 0 && crackFloor(level, center.subtract(side.scale(width)),
                        peak - 2, hold, false)) budget--;
            }
        }
    }

    private static boolean crackFloor(ServerLevel level, Vec3 feet, int peak, int hold, boolean crumble) {
        // The probe starts 0.4 above the point, so a floor at foot height is still found.
        BlockPos under = RuinCracks.solidUnder(level, BlockPos.containing(feet.x, feet.y + 0.4, feet.z));
        if (under == null) return false;
        int open = TRAIL_OPEN.getI();
        // A block already in a crack sweep is skipped until the whole sweep has run (open + hold +
        // TRAIL_CLOSE; with the defaults 3 + 30 + 10 = 43 ticks). A skipped block returns false,
        // so it costs wake no budget.
        if (!RuinFxClock.once(level, "ruin_rush_crack:" + under.asLong(), open + hold + TRAIL_CLOSE)) {
            return false;
        }
        RuinCracks.sweep(level, under, peak, 0, open, hold, TRAIL_CLOSE);
        if (crumble) {
            // crumble the block once the crack has opened
            BlockPos due = under.immutable();
            // The crumble waits the same open ticks as the sweep's opening phase, so the block
            // breaks up only once its crack is open.
            RuinFxClock.after(level, open, () -> crumbleBlock(level, due));
        }
        return true;
    }

    private static void crumbleBlock(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        // The block can be gone by the time the delayed crumble runs; air gives no particles.
        if (state.isAir()) return;
        double x = pos.getX() + 0.5;
        double y = pos.getY() + 1.0;
        double z = pos.getZ() + 0.5;
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, state),
                x, y + 0.05, z, 4, 0.3, 0.04, 0.3, 0.05);
        level.sendParticles(new BlockParticleOption(ParticleTypes.FALLING_DUST, state),
                x, y + 0.3, z, 1, 0.3, 0.1, 0.3, 0);
    }

    /** Light and dark flakes and falling grit shed from a body's bounding box. */
    private static void crumble(ServerLevel level, LivingEntity target, int n) {
        // A count of 0 or less sheds nothing, so drag.crumble at 0 turns it off.
        if (n <= 0) return;
        AABB box = target.getBoundingBox();
        Vec3 center = box.getCenter();
        double w = box.getXsize() * 0.4;
        double h = box.getYsize() * 0.35;
        double d = box.getZsize() * 0.4;
        // Light flakes take half of n rounded up, dark flakes half rounded down plus one, and grit
        // at least one. n = 6 gives 3, 4 and 3; n = 1 gives 1, 1 and 1.
        level.sendParticles(FLAKE, center.x, center.y, center.z, (n + 1) / 2, w, h, d, 0.02);
        level.sendParticles(DARK_FLAKE, center.x, center.y, center.z, n / 2 + 1, w, h, d, 0.02);
        level.sendParticles(RuinFx.GRIT_FALL, center.x, center.y + h * 0.5, center.z,
                Math.max(1, n / 2), w, h * 0.5, d, 0f);
    }

    /**
     * Stone chunks thrown out of the wall along its face normal at the impact point, coming to
     * rest on the floor in front of it.
     */
    private static void wallChunks(ServerLevel level, Vec3 at, Vec3 out, BlockState state) {
        int n = SLAM_WALL_CHUNKS.getI();
        if (n <= 0) return;
        // The rest height is probed 0.6 out from the face. With no floor found, chunks settle one
        // block below the impact.
        Fx.Floor floor = Fx.floorUnder(level, at.x + out.x * 0.6, at.y, at.z + out.z * 0.6, 4);
        double restY = floor != null ? floor.topY() : at.y - 1;
        // two axes across the wall face to spread the chunks
        Vec3 u = Math.abs(out.y) > 0.5 ? new Vec3(1, 0, 0) : new Vec3(-out.z, 0, out.x);
        Vec3 v = out.cross(u).normalize();
        RandomSource r = level.random;
        double size = SLAM_CHUNK_SIZE.get();
        for (int i = 0; i < n; i++) {
            // a and b fall in [-0.8, 0.8), spreading chunks over a 1.6 × 1.6 patch of the face,
            // 0.15 out from it.
            double a = (r.nextDouble() - 0.5) * 1.6;
            double b = (r.nextDouble() - 0.5) * 1.6;
            Vec3 from = at.add(u.scale(a)).add(v.scale(b)).add(out.scale(0.15));
            // Chunks leave outward at 0.06 to 0.14, drift sideways in the direction of their
            // offset, and get a 0.04 lift.
            Vec3 velocity = out.scale(0.06 + r.nextDouble() * 0.08)
                    .add(u.scale(a * 0.03)).add(0, 0.04, 0);
            chunk(level, from, state, size, velocity, restY, WALL_CHUNK_LIFE);
        }
    }

    /** One thrown stone through {@link Vfx#blockThrown}, with a random size and spin, settling at floorY. */
    private static void chunk(ServerLevel level, Vec3 from, BlockState state, double size,
                              Vec3 velocity, double floorY, int life) {
        RandomSource r = level.random;
        // Size is scaled by 0.75 to 1.25 and height by a further 0.7 to 1.1; the default 0.26
        // gives 0.195 to 0.325. Life gains 0 to 9 ticks, and the rest height sits a tenth of the
        // size above floorY.
        double s = size * (0.75 + r.nextDouble() * 0.5);
        Vfx.blockThrown(level, from, state, s, s * (0.7 + r.nextDouble() * 0.4), s, life + r.nextInt(10),
                r.nextFloat() * 360f, velocity, floorY + s * 0.1, 8f + r.nextFloat() * 10f);
    }

    private static void thud(ServerLevel level, ServerPlayer caster, Vec3 at, float volume) {
        Fx.sound(level, at, SoundEvents.MACE_SMASH_GROUND, SoundSource.PLAYERS, 0.7f * volume, 0.55f);
        Fx.sound(level, at, SoundEvents.DEEPSLATE_HIT, SoundSource.PLAYERS, 0.9f * volume, 0.45f);
        float shake = THUD_SHAKE.getF();
        Fx.shake(level, at, 10, shake, 1, 6);
        // The caster feels half the thud shake at their eyes.
        Fx.shakeFor(caster, caster.getEyePosition(), 10, shake * 0.5f, 1, 5);
    }

    private static Vec3 impactPoint(LivingEntity victim, @Nullable BlockHitResult wall) {
        // Without a struck block, the impact is taken at the victim's mid-height.
        return wall != null ? wall.getLocation() : victim.position().add(0, victim.getBbHeight() * 0.5, 0);
    }
}
