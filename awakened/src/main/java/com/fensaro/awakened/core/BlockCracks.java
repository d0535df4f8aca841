package com.fensaro.awakened.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.DoubleToIntFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBlockDestructionPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Paints the vanilla break-progress cracks onto blocks.
 *
 * <p>Every crack is kept server-side. The stage a crack shows is computed, every tick,
 * from how old it is, and the packet goes out only when that stage changes or when the
 * crack's periodic refresh comes due.
 */
@EventBusSubscriber(modid = "awakened")
public final class BlockCracks {

    /** The lowest crack stage. */
    public static final int MIN_STAGE = 0;

    /** The highest crack stage. */
    public static final int MAX_STAGE = 9;

    /** Pass to {@link #crack} to erase a crack instead of painting one. */
    public static final int CLEAR = -1;

    /** Safety bound: a huge radius must not paint hundreds of blocks in one call. */
    public static final int MAX_BLOCKS_PER_CALL = 64;

    /** Global budget of live cracks, so a buggy caller cannot grow this without limit. */
    public static final int MAX_ACTIVE = 1024;

    /** Disc radii are clamped to this many blocks. */
    public static final double MAX_RADIUS = 12.0D;

    /** How often each crack is re-sent and re-checked, in ticks. */
    public static final int REFRESH_TICKS = 100;

    /** Players within this distance of a crack are sent its stage. */
    private static final double SEND_RANGE = 48.0D;

    /** The floor scans down at most this many blocks to find what is underfoot. */
    private static final int FLOOR_SCAN = 5;

    /** Cracks take ids at or below this, well clear of any entity's id on the same client. */
    private static final int ID_BASE = -4096;

    /** One staged crack on one block of one level. */
    private static final class Crack {
        final int id;
        final BlockPos pos;
        /** Where a ramp starts from. */
        int from;
        /** Where it ends, and what it holds while {@link Timing#holdTicks} runs out. */
        int to;

        Timing timing;
        /** Ticks since this crack was last (re)started. */
        int age;
        /** The stage last sent to clients, or {@code -1} if nothing has been sent. */
        int shown = -1;

        Crack(int id, BlockPos pos) {
            this.id = id;
            this.pos = pos;
        }

        int stageNow() {
            // A ramp of 0 never enters the branch below, so there is no division by zero.
            int ramp = timing.rampTicks();
            if (age < ramp) {
                // Works in either direction. With from 2, to 8, ramp 10 and age 5 this gives 2 +
                // round(6 * 5 / 10) = 5. The float cast stops integer division truncating every
                // step.
                return from + Math.round((float) (to - from) * age / ramp);
            }
            // FOREVER must be tested first: as -1 it would end the hold one tick before the ramp
            // does.
            if (timing.holdTicks() == Timing.FOREVER || age < ramp + timing.holdTicks()) {
                return to;
            }
            int f = age - ramp - timing.holdTicks();
            // This also guards a fade of 0 against division by zero, so a lease clears on the
            // first tick after its hold.
            if (f >= timing.fadeTicks()) {
                return CLEAR;
            }
            // Scaling by to + 1 lets the last step reach -1 rather than stall at 0. With to 9 and
            // fade 10: f = 5 gives 4, and f = 9 gives 0.
            return to - Math.round((float) (to + 1) * f / timing.fadeTicks());
        }
    }

    /** Who is holding a crack open: an entity and a named slot on it. */
    public record Owner(UUID entity, String slot) {
    }

    private record Key(Object owner, ServerLevel level, long pos) {
    }

    /**
     * How a crack gets from where it is to where a caller last asked for it.
     *
     * <p>A ramp that ends with {@link #FOREVER holdTicks} stops at its final stage and
     * stays there; otherwise the crack holds, then falls back a stage at a time until it
     * is gone.
     */
    public record Timing(int rampTicks, int holdTicks, int fadeTicks) {

        /** A hold that never ends. */
        public static final int FOREVER = -1;

        /** What {@link #crack(ServerLevel, Object, BlockPos, int) crack} means: show this, and leave it. */
        public static final Timing STEADY = new Timing(0, FOREVER, 0);

        /**
         * Any negative hold becomes FOREVER, and negative ramp and fade lengths become 0.
         */
        public Timing {
            rampTicks = Math.max(0, rampTicks);
            holdTicks = holdTicks < 0 ? FOREVER : holdTicks;
            fadeTicks = Math.max(0, fadeTicks);
        }

        /** Arrives at the asked stage over {@code ticks}, and stays - a dome "cracking up". */
        public static Timing buildUp(int ticks) {
            return new Timing(ticks, FOREVER, 0);
        }

        /** Arrives at the asked stage immediately, then drains to nothing over {@code ticks}. */
        public static Timing countDown(int ticks) {
            return new Timing(0, 0, ticks);
        }

        /** Holds at the asked stage for {@code holdTicks}, then drains over {@code fadeTicks}. */
        public static Timing holdThenFade(int holdTicks, int fadeTicks) {
            return new Timing(0, holdTicks, fadeTicks);
        }

        /**
         * Holds at the asked stage for {@code ticks}, then <em>clears what it set</em>.
         *
         * <p>This is {@link #STEADY} with a lifetime on it: a crack that comes back off
         * again even if nobody is left to clear it.
         */
        public static Timing lease(int ticks) {
            return new Timing(0, ticks, 0);
        }
    }

    /**
     * Insertion order, so the tick walks cracks in the order they were first created.
     */
    private static final Map<Key, Crack> ACTIVE = new LinkedHashMap<>();
    /**
     * Holds exactly the ids of cracks in ACTIVE. Every removal path must release its id here or
     * the id is never reused.
     */
    private static final Set<Integer> IDS_IN_USE = new HashSet<>();
    private static int nextId = ID_BASE;
    /**
     * Only used to phase refreshes. floorMod keeps the phase non-negative even though ids are
     * negative.
     */
    private static int serverTicks;

    private BlockCracks() {
    }

    /** A stable owner handle for one named slot of an entity. */
    public static Object owner(Entity entity, String slot) {
        return new Owner(entity.getUUID(), slot);
    }

    /** Cracks one block to {@code stage} and holds it there. {@link #CLEAR} removes it. */
    public static void crack(ServerLevel level, Object owner, BlockPos pos, int stage) {
        crack(level, owner, pos, stage, Timing.STEADY);
    }

    /**
     * Asks for the crack on one block to be at {@code stage}, over a {@code timing}.
     *
     * @return whether anything was cracked - {@code false} for a negative stage, an
     *     unloaded or air block, or a full budget
     */
    public static boolean crack(ServerLevel level, Object owner, BlockPos pos, int stage, Timing timing) {
        // The key is built before the stage check so that a CLEAR request can find and remove an
        // existing crack.
        Key key = new Key(owner, level, pos.asLong());
        if (stage < MIN_STAGE) {
            remove(key);
            return false;
        }
        // Checked before an id is allocated, so an unloaded or air block never uses up budget or
        // an id.
        if (!level.isLoaded(pos) || level.getBlockState(pos).isAir()) {
            return false;
        }
        Crack crack = ACTIVE.get(key);
        if (crack == null) {
            // The budget only refuses new cracks; a crack that already exists can always be
            // re-targeted.
            if (ACTIVE.size() >= MAX_ACTIVE) {
                return false;
            }
            crack = new Crack(allocateId(), pos.immutable());
            crack.from = 0;
            ACTIVE.put(key, crack);
        } else {
            // Ramp from wherever the crack has got to.
            crack.from = Math.max(0, crack.shown);
        }
        // Only the top is clamped: stage is already at least MIN_STAGE here.
        crack.to = Math.min(MAX_STAGE, stage);
        crack.timing = timing;
        // Resetting the age restarts the whole timing, so a repeated call re-runs the ramp from
        // the current stage.
        crack.age = 0;
        // Show it now, not next tick: a crack written from a server tick must not lag a frame.
        int now = crack.stageNow();
        // With STEADY and an unchanged stage, nothing is resent.
        if (now != crack.shown) {
            show(level, crack, now);
        }
        return true;
    }

    /**
     * Cracks whatever floor is under each column of a disc, all on one timing.
     *
     * <p>{@code stageAtDistance} turns how far from the centre a column sits (in blocks)
     * into a stage. Columns it returns a negative stage for are skipped, and nothing is
     * written for them at all.
     */
    public static List<BlockPos> disc(ServerLevel level, Object owner, Vec3 center, double radius,
            DoubleToIntFunction stageAtDistance, Timing timing) {
        // The radius is clamped to [0, MAX_RADIUS]. A radius of 2.3 scans a square reaching 3
        // columns each way.
        double r = Math.min(Math.max(0.0D, radius), MAX_RADIUS);
        int reach = (int) Math.ceil(r);
        // Every column whose centre lies within half a block of the disc border.
        List<double[]> columns = new ArrayList<>();
        int cx = (int) Math.floor(center.x);
        int cz = (int) Math.floor(center.z);
        for (int dx = -reach; dx <= reach; dx++) {
            for (int dz = -reach; dz <= reach; dz++) {
                // The column is sampled at its centre, so a one-block disc is one block
                // rather than every column it clips.
                double x = cx + dx + 0.5D;
                double z = cz + dz + 0.5D;
                double d = Math.sqrt((x - center.x) * (x - center.x) + (z - center.z) * (z - center.z));
                if (d <= r + 0.5D) {
                    // Distances past r are stored as r, so stageAtDistance never sees more than
                    // the radius. A column at 2.4 on a disc of radius 2 is passed 2.
                    columns.add(new double[] { x, z, Math.min(d, r) });
                }
            }
        }
        // Crack the centre first, so a spent budget drops the rim rather than leaving holes.
        columns.sort((a, b) -> Double.compare(a[2], b[2]));
        List<BlockPos> cracked = new ArrayList<>();
        for (double[] c : columns) {
            // Only successful cracks count towards the cap; skipped or floorless columns do not.
            if (cracked.size() >= MAX_BLOCKS_PER_CALL) {
                break;
            }
            int stage = stageAtDistance.applyAsInt(c[2]);
            if (stage < MIN_STAGE) {
                continue;
            }
            // Every column is searched from the centre's height, not its own ground.
            BlockPos floor = floorTop(level, c[0], center.y, c[1]);
            if (floor != null && crack(level, owner, floor, stage, timing)) {
                cracked.add(floor);
            }
        }
        return cracked;
    }

    /** Convenience: cracks every column of a disc to a linear falloff, centre to edge. */
    public static List<BlockPos> disc(ServerLevel level, Object owner, Vec3 center, double radius,
            int centreStage, int edgeStage, Timing timing) {
        // The floor on r keeps a radius of 0 from dividing by zero. With centre 9, edge 2 and
        // radius 4, a column at d = 2 gets round(9 - 3.5) = 6.
        double r = Math.max(0.001D, Math.min(radius, MAX_RADIUS));
        return disc(level, owner, center, radius,
                d -> Math.round(centreStage + (float) (edgeStage - centreStage) * (float) (d / r)), timing);
    }

    /** Cracks a ring between {@code innerRadius} and {@code outerRadius}, keeping the middle intact. */
    public static List<BlockPos> ring(ServerLevel level, Object owner, Vec3 center, double innerRadius,
            double outerRadius, int stage, Timing timing) {
        // Inner columns return CLEAR, so they are skipped: a crack already on them is left as it
        // is, not erased.
        return disc(level, owner, center, outerRadius,
                d -> d >= innerRadius ? stage : CLEAR, timing);
    }

    /**
     * The floor block of the column at ({@code x}, {@code z}), scanning down from one block
     * above {@code y}, or {@code null} if there is none to crack. A column that does not stop
     * within {@code FLOOR_SCAN} blocks gets nothing.
     */
    @org.jetbrains.annotations.Nullable
    public static BlockPos floorTop(ServerLevel level, double x, double y, double z) {
        // The search starts one block above y and checks five blocks: from y = 64.0 it checks 65
        // down to 61.
        BlockPos.MutableBlockPos m = BlockPos.containing(x, y + 1.0D, z).mutable();
        // All the blocks checked share one x and z and so one chunk, so a single load check covers
        // the whole scan.
        if (!level.isLoaded(m)) {
            return null;
        }
        for (int i = 0; i < FLOOR_SCAN; i++) {
            BlockState state = level.getBlockState(m);
            if (!state.getFluidState().isEmpty()) {
                // Never paint a crack onto or under a fluid.
                return null;
            }
            // Blocks with no collision, such as plants, are looked through rather than cracked.
            if (state.isAir() || state.getCollisionShape(level, m).isEmpty()) {
                m.move(Direction.DOWN);
                continue;
            }
            // Only an uncovered, sturdy-topped, breakable, visible block is cracked.
            RenderShape shape = state.getRenderShape();
            BlockPos above = m.above();
            boolean exposed = !level.getBlockState(above).isFaceSturdy(level, above, Direction.DOWN);
            boolean crackable = exposed
                    && state.isFaceSturdy(level, m, Direction.UP)
                    && state.getDestroySpeed(level, m) >= 0.0F
                    && shape != RenderShape.INVISIBLE;
            return crackable ? m.immutable() : null;
        }
        return null;
    }

    /** Erases one block's crack, wherever this owner put it. */
    public static void clear(ServerLevel level, Object owner, BlockPos pos) {
        remove(new Key(owner, level, pos.asLong()));
    }

    /** Erases everything this owner cracked. */
    public static void clear(Object owner) {
        Iterator<Map.Entry<Key, Crack>> it = ACTIVE.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Key, Crack> e = it.next();
            // Owners are matched with equals, so a fresh Owner with the same UUID and slot clears
            // the same cracks.
            if (e.getKey().owner().equals(owner)) {
                it.remove();
                forget(e.getKey().level(), e.getValue());
            }
        }
    }

    /** Erases this owner's cracks <em>except</em> the ones on {@code keep}. */
    public static void clearExcept(Object owner, Collection<BlockPos> keep) {
        Set<Long> kept = new HashSet<>();
        for (BlockPos p : keep) {
            kept.add(p.asLong());
        }
        Iterator<Map.Entry<Key, Crack>> it = ACTIVE.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Key, Crack> e = it.next();
            // Only positions are compared, so a kept position spares this owner's crack at that
            // spot in every level.
            if (e.getKey().owner().equals(owner) && !kept.contains(e.getKey().pos())) {
                it.remove();
                forget(e.getKey().level(), e.getValue());
            }
        }
    }

    /**
     * Stops everything this owner cracked <em>getting worse</em>, and lets it drain away
     * over {@code fadeTicks} instead of remaining.
     *
     * <p>The fade starts from wherever each crack is <em>now</em>.
     */
    public static void release(Object owner, int fadeTicks) {
        for (Map.Entry<Key, Crack> e : ACTIVE.entrySet()) {
            if (e.getKey().owner().equals(owner)) {
                Crack crack = e.getValue();
                // The crack fades from the stage it last sent. The change takes effect on the next
                // tick, not at once.
                crack.to = Math.max(0, crack.shown);
                crack.timing = Timing.countDown(fadeTicks);
                crack.age = 0;
            }
        }
    }

    /** Whether this owner is holding any crack open. */
    public static boolean has(Object owner) {
        for (Key key : ACTIVE.keySet()) {
            if (key.owner().equals(owner)) {
                return true;
            }
        }
        return false;
    }

    // === Upkeep ===

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Counted even while nothing is active, so the refresh phases keep advancing.
        serverTicks++;
        if (ACTIVE.isEmpty()) {
            return;
        }
        Iterator<Map.Entry<Key, Crack>> it = ACTIVE.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Key, Crack> e = it.next();
            ServerLevel level = e.getKey().level();
            Crack crack = e.getValue();
            if (level.getServer() != event.getServer()) {
                // A level of another server: drop it without sending anything.
                it.remove();
                IDS_IN_USE.remove(crack.id);
                continue;
            }
            // Age advances before the stage is read, so the first tick after crack() evaluates age
            // 1.
            crack.age++;
            int stage = crack.stageNow();
            boolean refresh = Math.floorMod(serverTicks + crack.id, REFRESH_TICKS) == 0;
            // The id staggers the refreshes, so a large disc does not resend every packet
            // on the same tick.
            if (stage < MIN_STAGE || (refresh && level.isLoaded(crack.pos) && level.getBlockState(crack.pos).isAir())) {
                it.remove();
                forget(level, crack);
                continue;
            }
            // A refresh resends an unchanged stage, so players who came into range since the last
            // send get it.
            if (stage != crack.shown || refresh) {
                show(level, crack, stage);
            }
        }
    }

    /** Cracks die with their level - nothing is allowed to persist into the next one. */
    @SubscribeEvent
    public static void onLevelUnload(LevelEvent.Unload event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        Iterator<Map.Entry<Key, Crack>> it = ACTIVE.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Key, Crack> e = it.next();
            if (e.getKey().level() == level) {
                it.remove();
                // No packet is sent here, only the id is released.
                IDS_IN_USE.remove(e.getValue().id);
            }
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        ACTIVE.clear();
        IDS_IN_USE.clear();
        // Resetting the counter lets the next server start handing out ids from ID_BASE again.
        nextId = ID_BASE;
    }

    // === Internals ===

    private static void remove(Key key) {
        Crack crack = ACTIVE.remove(key);
        if (crack != null) {
            forget(key.level(), crack);
        }
    }

    /** Stage -1 tells clients to forget the crack, so nobody keeps a ghost one. */
    private static void forget(ServerLevel level, Crack crack) {
        // Released before sending, so the id can be reused straight away.
        IDS_IN_USE.remove(crack.id);
        ClientboundBlockDestructionPacket packet =
                new ClientboundBlockDestructionPacket(crack.id, crack.pos, CLEAR);
        // Not range-filtered, so nobody who saw the crack keeps it.
        for (ServerPlayer player : level.getServer().getPlayerList().getPlayers()) {
            player.connection.send(packet);
        }
    }

    private static void show(ServerLevel level, Crack crack, int stage) {
        // Recorded even if no player is in range, so the stage is not re-sent until it changes or
        // a refresh is due.
        crack.shown = stage;
        ClientboundBlockDestructionPacket packet =
                new ClientboundBlockDestructionPacket(crack.id, crack.pos, stage);
        Vec3 at = Vec3.atCenterOf(crack.pos);
        for (ServerPlayer player : level.players()) {
            // A strict comparison against 48 squared, which is 2304.
            if (player.distanceToSqr(at) < SEND_RANGE * SEND_RANGE) {
                player.connection.send(packet);
            }
        }
    }

    /** Ids wrap within the reserved range and never collide with a live crack. */
    private static int allocateId() {
        while (true) {
            int id = nextId;
            // Ids count down and wrap to ID_BASE before reaching Integer.MIN_VALUE. Since ACTIVE
            // holds at most MAX_ACTIVE cracks, the loop skips at most that many ids in use.
            nextId = id <= -Integer.MAX_VALUE ? ID_BASE : id - 1;
            if (IDS_IN_USE.add(id)) {
                return id;
            }
        }
    }
}
