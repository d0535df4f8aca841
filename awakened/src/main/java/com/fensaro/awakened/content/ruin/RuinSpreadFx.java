package com.fensaro.awakened.content.ruin;

import com.fensaro.awakened.content.AwakenedSounds;
import com.fensaro.awakened.core.Fx;
import com.fensaro.awakened.core.Lab;
import com.fensaro.awakened.core.LoopSound;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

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
 * The floor spread of a ruin slam. Floor cells under the strip's footprint crack
 * as the leading edge reaches them and crumble a few ticks later, under a dust
 * wall, a rumble that follows the front, and periodic shakes.
 *
 * <p>The leader advances {@code L · (1 − (1 − t)^1.5)}: fast off the slam,
 * easing into the tip.
 *
 * <p>The tunable knobs read {@code ruin.spread.*} keys through {@link Lab}.
 */
public final class RuinSpreadFx {
    private static final Lab.Value CELLS = Lab.SERVER.def("ruin.spread.cells", 110.0, 20.0, 300.0, 1.0);
    private static final Lab.Value CRACK_OPEN = Lab.SERVER.def("ruin.spread.crack_open", 8.0, 2.0, 20.0, 1.0);
    private static final Lab.Value DUST = Lab.SERVER.def("ruin.spread.dust", 1.0, 0.0, 3.0, 0.1);
    private static final Lab.Value ROAR_VOL = Lab.SERVER.def("ruin.spread.roar_vol", 1.1, 0.0, 3.0, 0.05);
    private static final Lab.Value ROAR_PITCH = Lab.SERVER.def("ruin.spread.roar_pitch", 1.2, 0.5, 2.0, 0.05);

    /** World spacing between floor-lattice cells. */
    private static final double LATTICE = 0.5;
    /** Ledge search: cells this far above flat ground still belong to it. */
    private static final int SCAN_UP = 2;
    /** Drop search: cells this far below flat ground still belong to it. */
    private static final int SCAN_DOWN = 3;
    /** Closing ticks of each floor crack; also pads the end of the rumble. */
    private static final int CLOSE_TICKS = 10;
    /** The drift speaks every this many ticks — never every tick. */
    private static final int DRIFT_EVERY = 3;
    /** Crumbled cells drifting ash per drift tick. */
    private static final int DRIFT_CELLS = 3;
    /** How long the rumble swells in as the slam lands. */
    private static final int ROAR_SWELL = 4;
    /** How long the rumble dies out behind the collapse. */
    private static final int ROAR_TAIL = 10;
    /** Beat bucket size, in ticks, for the crunch sounds. */
    private static final int CRUNCH_BUCKET = 5;
    /** Beat window within each crunch bucket. */
    private static final int CRUNCH_WINDOW = 3;
    /** Ticks between shakes along the front. */
    private static final int SHAKE_EVERY = 6;
    /** Radius, in blocks, of the crack stamp under the palm. */
    private static final double PALM_CRACK_RADIUS = 1.4;
    /** Crack size passed to the palm stamp and the floor cracks. */
    private static final int PALM_CRACK_BLOCKS = 9;

    private RuinSpreadFx() {}

    /**
     * Forces class initialisation so the {@code ruin.spread.*} keys are registered
     * in the server catalog.
     */
    public static void preloadLabKeys() {}

    /** One floor cell: the block, its top, distance along the strip, arrival tick and any plant above it. */
    private record Cell(BlockPos pos, BlockState state, double top, double s,
            int arrive, @Nullable BlockPos plant, @Nullable BlockState plantState) {}

    /**
     * The whole floor-spread for one cast. Cracks are scheduled up front: each
     * cell cracks as the leader reaches it (snapping any plant above it), and
     * crumbles a few ticks later.
     */
    static void slam(ServerLevel level, ServerPlayer caster, RuinStrip strip) {
        RuinFx.slamHand(caster);
        int open = CRACK_OPEN.getI();
        int life = RuinSpreadFront.lifetime(strip);
        int travel = strip.travel();
        float dust = DUST.getF();
        float volume = ROAR_VOL.getF();
        float pitch = ROAR_PITCH.getF();
        // Each cast gets its own loop key, so overlapping casts each keep their own rumble and
        // their own crunch beat salt.
        String roar = "ruin_spread_" + (nextCast++);
        // The palm crack is held until two ticks before the front's lifetime ends, never less than
        // zero.
        palm(level, strip.apex(), Math.max(0, life - 2));
        // Cells are capped at the CELLS knob, so long or wide strips cost a bounded number of
        // particle cells.
        List<Cell> cells = thin(cells(level, strip), strip.length(), CELLS.getI());
        // Indexed by arrival tick from 0 to travel inclusive, hence travel + 1 slots; most slots
        // stay null.
        List<Cell>[] byTick = new List[travel + 1];
        for (Cell cell : cells) {
            // Each cell cracks as the leader arrives; a plant above it snaps halfway through the opening.
            RuinCracks.sweep(level, cell.pos, PALM_CRACK_BLOCKS, cell.arrive, open,
                    Math.max(0, life - cell.arrive - open), CLOSE_TICKS);
            if (cell.plant != null) {
                // open / 2 is integer division: with open 8 the plant snaps 4 ticks after arrival.
                RuinCracks.snap(level, cell.plant, PALM_CRACK_BLOCKS, cell.arrive + open / 2,
                        Math.max(0, life - cell.arrive - open / 2 - 1));
            }
            // arrival() already clamps to [0, travel]; the clamp keeps the index in range
            // regardless.
            int t = Mth.clamp(cell.arrive, 0, travel);
            if (byTick[t] == null) byTick[t] = new ArrayList<>();
            byTick[t].add(cell);
        }
        // One clock for the dust wall, the crumbling, the ash drift, the rumble and the shakes.
        List<Cell> crumbled = new ArrayList<>(cells.size());
        // The last cells arrive at travel and crumble at travel + open; CLOSE_TICKS pads the
        // rumble past that. With travel 20 and open 8, end is 38.
        int end = travel + open + CLOSE_TICKS;
        // The clock runs past both end and the front's lifetime, so the rumble stop and the last
        // drift both get a tick.
        RuinFxClock.every(level, Math.max(end, life) + 1, t -> {
            // t is shifted to a zero-based age to line up with the arrival indices in byTick.
            int age = t - 1;
            if (age <= travel && byTick[age] != null) {
                wall(level, byTick[age], dust);
                crunch(level, byTick[age], age, roar.hashCode());
            }
            // A row crumbles open ticks after it arrived, once its crack has finished opening.
            int crumbleAt = age - open;
            if (crumbleAt >= 0 && crumbleAt <= travel && byTick[crumbleAt] != null) {
                for (Cell cell : byTick[crumbleAt]) {
                    crumble(level, cell);
                    crumbled.add(cell);
                }
            }
            // The crumbled list only grows, so later drift ticks pick from more cells.
            if (age < life && age % DRIFT_EVERY == 0) drift(level, crumbled);
            // The age == end call must reach roar, because that is the call that stops the loop
            // sound.
            if (age <= end) roar(level, strip, roar, age, volume, pitch, end);
            // Age 0 is skipped because the palm already shakes on the slam tick.
            if (age > 0 && age <= travel && age % SHAKE_EVERY == 0) {
                Fx.shake(level, strip.at(strip.frontAt(age), 0).add(0, 0.5, 0), 10, 0.1f, 0, 8);
            }
        });
    }

    /** A body touched by the ruin: ash puffing off it and a dull crack at its feet. */
    static void touch(ServerLevel level, LivingEntity body) {
        level.sendParticles(ParticleTypes.WHITE_ASH, body.getX(), body.getY() + 0.2, body.getZ(),
                8, 0.25, 0.1, 0.25, 0.02);
        level.sendParticles(ParticleTypes.ASH, body.getX(), body.getY() + body.getBbHeight() * 0.4,
                body.getZ(), 8, body.getBbWidth() * 0.4, body.getBbHeight() * 0.3,
                body.getBbWidth() * 0.4, 0.01);
        Fx.sound(level, body.position(), SoundEvents.TUFF_BREAK, SoundSource.PLAYERS, 0.6f, 0.55f);
    }

    /** The standing decay pulse: a smaller, quieter puff of ash at the feet. */
    static void fester(ServerLevel level, LivingEntity body) {
        level.sendParticles(ParticleTypes.WHITE_ASH, body.getX(), body.getY() + 0.15, body.getZ(),
                4, 0.2, 0.08, 0.2, 0.015);
        level.sendParticles(ParticleTypes.ASH, body.getX(), body.getY() + 0.3, body.getZ(),
                4, body.getBbWidth() * 0.35, 0.2, body.getBbWidth() * 0.35, 0.01);
        Fx.sound(level, body.position(), SoundEvents.TUFF_BREAK, SoundSource.PLAYERS, 0.3f, 0.7f);
    }

    /** Ash drifting up off random crumbled cells behind the leader. */
    private static void drift(ServerLevel level, List<Cell> crumbled) {
        // Needed because nextInt(0) on an empty list would throw.
        if (crumbled.isEmpty()) return;
        RandomSource r = level.random;
        for (int i = 0; i < DRIFT_CELLS; i++) {
            Cell c = crumbled.get(r.nextInt(crumbled.size()));
            double x = c.pos.getX() + r.nextDouble(), z = c.pos.getZ() + r.nextDouble();
            level.sendParticles(ParticleTypes.ASH, x, c.top + 0.15, z, 2, 0.2, 0.1, 0.2, 0.005);
            // About one pick in three also gets a white-ash fleck.
            if (r.nextInt(3) == 0) {
                level.sendParticles(ParticleTypes.WHITE_ASH, x, c.top + 0.1, z, 1, 0.1, 0.05, 0.1, 0.005);
            }
        }
    }

    /** The palm striking the ground: a crack stamp, hand ash, dust and debris off the floor, and a quake. */
    private static void palm(ServerLevel level, Vec3 apex, int hold) {
        RuinCracks.stamp(level, apex, PALM_CRACK_RADIUS, PALM_CRACK_BLOCKS, hold, PALM_CRACK_BLOCKS);
        RuinFx.handAsh(level, apex.add(0, 0.4, 0), 2);
        Fx.Floor floor = Fx.floorUnder(level, apex.x, apex.y + 0.5, apex.z, 3);
        // With no floor found, only the hand sounds and the quake play.
        if (floor != null) {
            Vec3 at = new Vec3(apex.x, floor.topY(), apex.z);
            level.sendParticles(new BlockParticleOption(ParticleTypes.DUST_PILLAR, floor.state()),
                    at.x, at.y + 0.1, at.z, 16, 0.5, 0.05, 0.5, 0);
            Fx.debrisFan(level, new BlockParticleOption(ParticleTypes.BLOCK, floor.state()),
                    at.add(0, 0.1, 0), 14, 25, 65, 0.15, 0.35);
            Fx.sound(level, at, floor.state().getSoundType().getBreakSound(),
                    SoundSource.PLAYERS, 1, 0.55f);
        }
        Fx.sound(level, apex, SoundEvents.DEEPSLATE_BREAK, SoundSource.PLAYERS, 1, 0.5f);
        Fx.sound(level, apex, SoundEvents.GRAVEL_BREAK, SoundSource.PLAYERS, 0.8f, 0.45f);
        Fx.shake(level, apex, 14, 0.2f, 2, 10);
    }

    /** The dust wall along the front: falling dust, block flecks and ash over every cell, every other one in wide rows. */
    private static void wall(ServerLevel level, List<Cell> row, float dust) {
        // A dust knob of 0 turns the wall off entirely.
        if (dust <= 0) return;
        // Count per cell is twice the knob, at least 1: dust 1.0 gives 2, dust 0.1 rounds to 0 and
        // is raised to 1.
        int n = Math.max(1, Math.round(dust * 2));
        // Rows wider than 3 cells only emit from every other cell.
        for (int i = 0; i < row.size(); i += row.size() > 3 ? 2 : 1) {
            Cell c = row.get(i);
            // The cell's own centre.
            double x = c.pos.getX() + 0.5, z = c.pos.getZ() + 0.5;
            double y = c.top;
            level.sendParticles(new BlockParticleOption(ParticleTypes.FALLING_DUST, c.state),
                    x, y + 0.4, z, n, 0.35, 0.2, 0.35, 0);
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, c.state),
                    x, y + 0.1, z, n, 0.3, 0.05, 0.3, 0.05);
            level.sendParticles(ParticleTypes.ASH, x, y + 0.6, z, n, 0.35, 0.4, 0.35, 0.02);
            level.sendParticles(ParticleTypes.WHITE_ASH, x, y + 0.3, z, 1, 0.3, 0.2, 0.3, 0.01);
        }
    }

    /** The collapse's bass, paced by the run — a hit every few ticks, not a drone. */
    private static void crunch(ServerLevel level, List<Cell> row, int age, int salt) {
        if (row.isEmpty() || !RuinFx.beat(age, salt, CRUNCH_BUCKET, CRUNCH_WINDOW)) return;
        Cell c = row.get(level.random.nextInt(row.size()));
        Vec3 at = Vec3.atCenterOf(c.pos);
        Fx.sound(level, at, c.state.getSoundType().getBreakSound(), SoundSource.PLAYERS,
                1, 0.5f + 0.1f * level.random.nextFloat());
        // Alternates per bucket: ages 0 to 4 use deepslate, 5 to 9 gravel, and so on.
        Fx.sound(level, at, (age / CRUNCH_BUCKET) % 2 == 0 ? SoundEvents.DEEPSLATE_BREAK
                : SoundEvents.GRAVEL_BREAK, SoundSource.PLAYERS, 0.8f, 0.45f);
    }

    /** A tile coming apart: flecks in its own material, dust rising, plants flung with it. */
    private static void crumble(ServerLevel level, Cell c) {
        double x = c.pos.getX() + 0.5, z = c.pos.getZ() + 0.5;
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, c.state),
                x, c.top + 0.05, z, 6, 0.3, 0.05, 0.3, 0.05);
        level.sendParticles(new BlockParticleOption(ParticleTypes.FALLING_DUST, c.state),
                x, c.top + 0.3, z, 2, 0.3, 0.1, 0.3, 0);
        if (c.plantState != null) {
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, c.plantState),
                    x, c.top + 0.4, z, 5, 0.25, 0.2, 0.25, 0.03);
        }
    }

    private static int nextCast;

    /**
     * The quake: swells in under the slam, rides the leader, fades behind the
     * collapse, then the key stops so the loop re-arms for the next cast.
     */
    private static void roar(ServerLevel level, RuinStrip strip, String key,
            int age, float vol, float pitch, int end) {
        int travel = strip.travel();
        // At or past end the key is stopped, so a new cast can start a fresh loop.
        if (age >= end) {
            LoopSound.stopAt(level, key);
            return;
        }
        float env;
        if (age <= travel) {
            // Swells linearly: age 0 plays at 0.25, full volume from age 3.
            env = Math.min(1f, (age + 1) / (float) ROAR_SWELL);
        } else {
            // Fades linearly from full at travel to 0 at end. With travel 20 and end 38, age 29 is
            // at 0.5. end − travel is open + CLOSE_TICKS, which is never zero.
            env = Math.max(0f, 1f - (age - travel) / (float) (end - travel));
        }
        // Once the front has finished, the sound stays at the strip's tip.
        Vec3 at = strip.at(strip.frontAt(Math.min(age, travel)), 0).add(0, 0.6, 0);
        LoopSound.keepAt(level, key, at, AwakenedSounds.RUIN_RUMBLE.get(),
                SoundSource.PLAYERS, vol * env, pitch);
    }

    // ---- the lattice walk ----

    /**
     * Scans the strip onto its floor lattice: {@link #LATTICE}-spaced points under
     * the footprint, collapsed to one cell per block column, the floor read per
     * column — the ledge column above it, else the drop below. Columns with
     * something to stand on above the picked floor block are walls and skipped.
     */
    private static List<Cell> cells(ServerLevel level, RuinStrip strip) {
        Set<Long> seen = new HashSet<>();
        List<Cell> cells = new ArrayList<>();
        double refY = floorRef(level, strip.apex());
        BlockPos.MutableBlockPos scan = new BlockPos.MutableBlockPos();
        // Samples start half a step in, so they sit mid-way between lattice lines.
        for (double s = LATTICE * 0.5; s <= strip.length(); s += LATTICE) {
            double half = strip.halfAt(s);
            // The epsilon keeps the +half edge sample from being lost to floating-point drift.
            for (double u = -half; u <= half + 1e-6; u += LATTICE) {
                Vec3 p = strip.at(s, u);
                int bx = Mth.floor(p.x), bz = Mth.floor(p.z);
                // The key packs bx into the high 32 bits and bz into the low 32, masked so a
                // negative bz cannot sign-extend over bx. The first sample in a column wins, so a
                // cell keeps its smallest s and earliest arrival.
                if (!seen.add((long) bx << 32 ^ bz & 0xFFFFFFFFL)) continue;
                Cell cell = column(level, scan, bx, bz, refY, s, strip.arrival(s));
                if (cell != null) cells.add(cell);
            }
        }
        return cells;
    }

    /** The floor the slab is standing on: the solid block under the apex, same column. */
    private static double floorRef(ServerLevel level, Vec3 apex) {
        BlockPos.MutableBlockPos scan = new BlockPos.MutableBlockPos();
        int top = Mth.floor(apex.y) + 1;
        // Scans from one block above the apex down through SCAN_DOWN + 2 more, six blocks in all.
        for (int y = top; y >= top - SCAN_DOWN - 2; y--) {
            scan.set(Mth.floor(apex.x), y, Mth.floor(apex.z));
            BlockState st = level.getBlockState(scan);
            if (!st.isAir() && st.getFluidState().isEmpty()
                    && !st.getCollisionShape(level, scan).isEmpty()) {
                // Returns the top face of the solid block, not its y.
                return y + 1;
            }
        }
        // With no solid block found, the apex height itself is the reference.
        return apex.y;
    }

    /** The column's floor: the first solid block scanning down from ledge height to drop depth, or null. */
    @Nullable
    private static Cell column(ServerLevel level, BlockPos.MutableBlockPos scan,
            int bx, int bz, double refY, double s, int arrive) {
        int from = Mth.floor(refY) + SCAN_UP;
        // The first solid block from the top wins, so a column takes its highest floor in the
        // band.
        for (int y = from; y >= Mth.floor(refY) - SCAN_DOWN; y--) {
            scan.set(bx, y, bz);
            BlockState st = level.getBlockState(scan);
            if (st.isAir() || !st.getFluidState().isEmpty()
                    || st.getCollisionShape(level, scan).isEmpty()) {
                continue;
            }
            BlockPos pos = scan.immutable();
            // Something to stand on above the chosen floor block: this column is a wall.
            BlockPos above = pos.above();
            BlockState plant = level.getBlockState(above);
            // Blocks above the pick were already rejected by the scan, so this only fires when the
            // pick is at the top of the band, or when the block above has collision and also holds
            // fluid.
            if (!plant.getCollisionShape(level, above).isEmpty()) return null;
            boolean isPlant = !plant.isAir() && plant.getFluidState().isEmpty()
                    && plant.getCollisionShape(level, above).isEmpty();
            return new Cell(pos, st, y + 1, s, arrive,
                    isPlant ? above : null, isPlant ? plant : null);
        }
        return null;
    }

    /** Thins a dense floor: full near the apex, every other column beyond, then an even stride to the cap. */
    private static List<Cell> thin(List<Cell> cells, double length, int max) {
        if (cells.size() <= max) return cells;
        List<Cell> kept = new ArrayList<>();
        for (Cell c : cells) {
            // Cells in the near half are all kept; beyond that, only columns with even x + z, a
            // checkerboard.
            if (c.s <= length * 0.5 || ((c.pos.getX() + c.pos.getZ()) & 1) == 0) kept.add(c);
        }
        if (kept.size() <= max) return kept;
        List<Cell> strided = new ArrayList<>(max);
        // Example: 300 kept and a cap of 110 gives a stride of about 2.73, picking indices 0, 2,
        // 5, 8 and so on.
        double stride = (double) kept.size() / max;
        // The size check stops floating-point accumulation from adding one entry past the cap.
        for (double i = 0; i < kept.size() && strided.size() < max; i += stride) {
            strided.add(kept.get((int) i));
        }
        return strided;
    }
}
