package com.fensaro.awakened.content.ruin;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * A tunnel bored along the player's aim while the ability is held.
 *
 * <p>The head moves toward a point on the player's look line, and the cells around it are
 * collected and carved in sections. The bore ends once it has travelled its maximum length, or
 * after too many moving ticks in which nothing was carved.
 */
final class RuinBore {

    /** Sideways offsets sampled across the line at each step. */
    private static final double[] ACROSS = {-1.0, -0.5, 0.0, 0.5, 1.0};

    /** Half-width of the tunnel, in blocks. */
    private static final int HALF = 1;

    /** Below this there is nothing to bore toward. */
    private static final double STILL = 0.02D;

    private final ServerLevel level;
    private final ServerPlayer player;
    private final String soundKey;
    private final Consumer<RuinCarve.Run> started;

    /** Every cell ever asked for, so none is sent twice. */
    private final LongSet requested = new LongOpenHashSet();

    /** Rim cells shared across every carve of this bore. */
    private final LongSet rim = new LongOpenHashSet();

    /** Cells asked for since the last section was sent. */
    private final List<BlockPos> pending = new ArrayList<>();

    private Vec3 head;
    private Vec3 heading;

    /** Floor row of the tunnel, stepped one block at a time. */
    private int floor;

    /** Distance bored since the last section was sent. */
    private double sinceSection;

    /** Horizontal distance bored since the floor last stepped. */
    private double sinceStep;

    /** Total distance bored. */
    private double travelled;

    /** Distance after which the bore stops. */
    private final double maxLength;

    private int ticks;

    /** Moving ticks since a section last carved anything. */
    private int idle;

    /** Whether the bore was last carving solid ground; the breakthrough fires on leaving it. */
    private boolean inRock = true;
    private BlockState lastRock = Blocks.AIR.defaultBlockState();

    RuinBore(ServerLevel level, ServerPlayer player, Vec3 mouth, int floor, Collection<BlockPos> opened,
            double maxLength, Consumer<RuinCarve.Run> started) {
        this.level = level;
        this.player = player;
        this.maxLength = maxLength;
        // The key is per player, so one player's bore never stops another player's sound.
        this.soundKey = "ruin_bore_" + player.getUUID();
        this.started = started;
        this.head = mouth;
        this.heading = player.getLookAngle();
        this.floor = floor;
        // Cells already opened are marked as requested so they are not sent again.
        opened.forEach(pos -> this.requested.add(pos.asLong()));
    }

    /** Returns {@code false} once the bore has run its full length or stalled. */
    boolean tick() {
        Vec3 look = this.player.getLookAngle();
        Vec3 source = this.player.getEyePosition();

        // The head chases a point on the look line, pulled a little further out each tick up to 8 blocks.
        double gap = this.head.distanceTo(source);
        // Inside 8 blocks the target moves 0.3 further out each tick. For example, a gap of 2 aims
        // at 2.3 along the look line. Beyond 8, the target stays at the current distance.
        double reach = gap < 8.0D ? Math.min(gap + 0.3D, 8.0D) : gap;
        Vec3 course = source.add(look.scale(reach)).subtract(this.head);
        double toGo = course.length();
        // Below STILL the course is too short to normalise safely, and the head holds still.
        boolean moving = toGo > STILL;
        if (moving) {
            // The head moves at most 0.3 blocks per tick, whatever the distance to the target.
            double step = Math.min(toGo, 0.3D);
            this.heading = course.scale(1.0D / toGo);
            this.head = this.head.add(this.heading.scale(step));
            this.travelled += step;
            this.sinceSection += step;
            // Only horizontal travel counts toward floor steps, so boring straight down adds
            // nothing.
            this.sinceStep += Math.sqrt(this.heading.x * this.heading.x + this.heading.z * this.heading.z) * step;
            this.collect(look);
            // Only moving ticks add to idle. It resets only when a flush plans a carve, so 20
            // moving ticks without carving end the bore.
            this.idle += 1;
        }

        // The first tick always flushes, so cells collected on it are sent at once rather than
        // after a full block.
        if (this.sinceSection >= 1.0D || this.ticks == 0) {
            this.sinceSection = 0.0D;
            this.flush();
        }

        RuinBreachFx.boreTick(this.level, this.player, this.soundKey, this.head, this.ticks, moving);
        this.ticks += 1;
        return this.travelled < this.maxLength && this.idle < 20;
    }

    /** Sends whatever is still pending, then stops the bore's sound. */
    void finish() {
        this.flush();
        this.stop();
    }

    /** Stops the bore's sound without sending anything further. */
    void stop() {
        RuinBreachFx.boreStop(this.level, this.soundKey);
    }

    /** Asks for the cells around the head: a square when aiming steeply, otherwise a row across the line. */
    private void collect(Vec3 look) {
        // Aiming steeply up or down: clear a square at the head's height and drop the floor under it.
        int feet = Mth.floor(this.head.y);
        // With a look y of 0.8 or more the aim counts as steep.
        if (Math.abs(look.y) >= 0.8D) {
            int cx = Mth.floor(this.head.x);
            int cz = Mth.floor(this.head.z);
            for (int dx = -HALF; dx <= HALF; dx++) {
                for (int dz = -HALF; dz <= HALF; dz++) {
                    this.ask(new BlockPos(cx + dx, feet, cz + dz));
                }
            }
            // The floor drops to just below the head, and the step count restarts.
            this.floor = feet - 1;
            this.sinceStep = 0.0D;
            return;
        }

        // The floor follows the head one block at a time, at most once per block of horizontal travel.
        int target = Mth.floor(this.head.y - 0.1D) - 1;
        // The floor moves toward the target by one block only, and only after a full block of
        // horizontal travel.
        if (target != this.floor && this.sinceStep >= 1.0D) {
            this.floor += Integer.signum(target - this.floor);
            this.sinceStep = 0.0D;
        }

        double lx = look.x;
        double lz = look.z;
        double horizontal = Math.sqrt(lx * lx + lz * lz);
        // (-lz, lx) is the horizontal axis at right angles to the look. It falls back to the x
        // axis when the look has almost no horizontal part.
        double ax = horizontal < 1.0E-4D ? 1.0D : -lz / horizontal;
        double az = horizontal < 1.0E-4D ? 0.0D : lx / horizontal;
        for (double offset : ACROSS) {
            // Offsets of -1 to 1 in half steps span three cells across, so diagonal aims leave no
            // gaps. With up = 0..2 the tunnel is three high.
            int cellX = Mth.floor(this.head.x + ax * offset * HALF);
            int cellZ = Mth.floor(this.head.z + az * offset * HALF);
            for (int up = 0; up < 3; up++) {
                this.ask(new BlockPos(cellX, this.floor + up, cellZ));
            }
        }
    }

    private void ask(BlockPos pos) {
        // LongSet.add is true only the first time a cell is seen, so each cell is queued once for
        // the whole bore.
        if (this.requested.add(pos.asLong())) {
            this.pending.add(pos);
        }
    }

    private void flush() {
        if (this.pending.isEmpty()) {
            return;
        }
        // The carve gets its own copy, which later asks to pending cannot change.
        List<BlockPos> cells = new ArrayList<>(this.pending);
        this.pending.clear();
        int ring = 6;
        RuinCarve.Run run = RuinBreachAbility.carve(this.level, this.player, ring,
                cells, pos -> this.requested.contains(pos.asLong()), this.rim);
        // A carve with planned cells resets the stall count and rearms the breakthrough.
        if (run.planned() > 0) {
            this.idle = 0;
            this.inRock = true;
            this.lastRock = firstSolid(cells);
            RuinBreachFx.snapAhead(this.level, cells, ring);
            this.started.accept(run);
            return;
        }
        // Nothing to carve: if the head has just come out into open space, play the breakthrough.
        if (this.inRock && this.level.getBlockState(BlockPos.containing(this.head)).getCollisionShape(this.level, BlockPos.containing(this.head)).isEmpty()) {
            this.inRock = false;
            RuinBreachFx.breakthrough(this.level, this.head, this.heading, this.lastRock);
        }
    }

    private BlockState firstSolid(List<BlockPos> cells) {
        for (BlockPos pos : cells) {
            BlockState state = this.level.getBlockState(pos);
            // This returns the first non-air cell in the section. If every cell is air, the
            // previous rock is kept, which starts as air.
            if (!state.isAir()) {
                return state;
            }
        }
        return this.lastRock;
    }
}
