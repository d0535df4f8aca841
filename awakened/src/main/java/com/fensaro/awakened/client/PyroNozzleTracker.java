package com.fensaro.awakened.client;

import com.mojang.blaze3d.vertex.PoseStack;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import org.joml.Vector3f;

/**
 * <b>Per-frame nozzle world tracker</b>.
 * <p>
 * Stores the world position of each pyromancer nozzle (two hands, two feet) as sampled from the
 * render-time pose, keyed by entity id. {@link #sample(int, int, PoseStack.Pose)} reads the
 * camera-relative translation of the pose ({@code pose.pose().transformPosition(0,0,0,SCRATCH)}),
 * adds the camera position, and stores the result for the slot.
 *
 * <h3>Lifetime / eviction</h3>
 * Entries store the client tick they were last sampled at plus the partial-tick fraction. Entries
 * older than {@value PRUNE_TICKS} ticks are dropped on every client end-tick, and the whole store is
 * cleared whenever the client level changes. {@link #fresh(LivingEntity)} additionally requires a
 * tighter recency and a distance check against the entity.
 */
public final class PyroNozzleTracker {

    /** Nozzle slot indices and the slot count. */
    public static final int LEFT_HAND = 0, RIGHT_HAND = 1, LEFT_FOOT = 2, RIGHT_FOOT = 3, SLOTS = 4;
    /**
     * The two windows differ on purpose. fresh() rejects an entry more than 2 ticks after its last
     * sample, but the entry survives until it is more than 40 ticks old. In between, point() still
     * returns the old coordinates.
     */
    private static final int FRESH_TICKS = 2, PRUNE_TICKS = 40;

    /**
     * Maximum distance (scaled by the entity's scale) a sampled point may lie from the entity before
     * the samples are treated as not credible.
     */
    private static final double SANITY_RANGE = 4.5;

    /**
     * One bit per slot, so with four slots this is 0b1111 = 15; fresh() needs exactly this mask.
     */
    private static final int ALL_WRITTEN = (1 << SLOTS) - 1; // bits 0..3

    private static final class Entry {
        final double[] points = new double[SLOTS * 3];
        float partial;
        /**
         * tick and partial are shared by all slots and updated by whichever slot was sampled last.
         * Bits in written are never cleared, so a slot that stops being sampled keeps its old
         * point until the whole entry is pruned.
         */
        int tick = Integer.MIN_VALUE, written;
    }

    private static final Int2ObjectMap<Entry> ENTRIES = new Int2ObjectOpenHashMap<>();
    private static final Vector3f SCRATCH = new Vector3f(); // client-thread only (render emit + tick)
    /** Client-tick clock read by {@link #sample} (render) and {@link #fresh} (ticks) — single client thread,
     *  so a plain field, no volatile/lock needed. */
    private static int now;
    /** The level the store was last populated against. Cleared on world swap so no stale entity ids survive
     *  a disconnect/reconnect or dimension change — a survivor could <em>coincide</em> with the new level's
     *  entity ids and {@link #point} would return the old world's coordinates. */
    private static net.minecraft.client.multiplayer.ClientLevel lastLevel;

    private PyroNozzleTracker() {
    }

    /** Wire the prune ticker onto the game bus. */
    public static void register(IEventBus gameBus) {
        gameBus.addListener(PyroNozzleTracker::onClientTick);
    }

    private static void onClientTick(ClientTickEvent.Post event) {
        now++;
        // Drop everything on a level change, then prune entries that have not been sampled recently.
        net.minecraft.client.multiplayer.ClientLevel level = net.minecraft.client.Minecraft.getInstance().level;
        // Clearing happens before the prune and also fires on the first tick, when lastLevel is
        // still null.
        if (level != lastLevel) { ENTRIES.clear(); lastLevel = level; }
        // The isEmpty guard skips building an iterator on ticks with nothing stored.
        if (!ENTRIES.isEmpty()) ENTRIES.values().removeIf(e -> now - e.tick > PRUNE_TICKS);
    }

    /**
     * Record {@code slot}'s current world position. Reads the pose's translation
     * ({@code pose.pose().transformPosition(0,0,0)}), which is relative to the camera, and adds the
     * camera position to get the world point.
     */
    public static void sample(int entityId, int slot, PoseStack.Pose pose) {
        var mc = net.minecraft.client.Minecraft.getInstance();
        net.minecraft.world.phys.Vec3 cam = mc.gameRenderer.getMainCamera().position();
        // The pose's translation is the camera-relative origin of the nozzle bone. SCRATCH is
        // reused, so this must stay on the client thread.
        pose.pose().transformPosition(0f, 0f, 0f, SCRATCH);
        Entry e = ENTRIES.get(entityId);
        if (e == null) ENTRIES.put(entityId, e = new Entry());
        // Three doubles per slot, so slot 2 occupies indices 6, 7 and 8.
        int o = slot * 3;
        e.points[o]   = cam.x + SCRATCH.x;
        e.points[o + 1] = cam.y + SCRATCH.y;
        e.points[o + 2] = cam.z + SCRATCH.z;
        e.written |= (1 << slot);
        e.tick    = now;
        // Stored with the sample so readers know which frame fraction the points belong to.
        e.partial = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
    }

    /**
     * True when all four nozzle points have been written, the latest sample is at most
     * {@value FRESH_TICKS} ticks old, and every point lies within the scaled sanity range of the
     * entity.
     */
    public static boolean fresh(LivingEntity p) {
        Entry e = ENTRIES.get(p.getId());
        if (e == null || e.written != ALL_WRITTEN || now - e.tick > FRESH_TICKS) return false;
        // Scale widens the radius: scale 2 gives 9 blocks. Comparing squared distances (81) avoids
        // a square root.
        double range = SANITY_RANGE * p.getScale();
        double r2 = range * range;
        for (int slot = 0; slot < SLOTS; slot++) {
            int o = slot * 3;
            if (p.distanceToSqr(e.points[o], e.points[o + 1], e.points[o + 2]) > r2) return false;
        }
        return true;
    }

    public static net.minecraft.world.phys.Vec3 point(int entityId, int slot) {
        Entry e = ENTRIES.get(entityId);
        // A missing entity yields the world origin, not null; call fresh() first to know the point
        // is usable.
        if (e == null) return net.minecraft.world.phys.Vec3.ZERO;
        int o = slot * 3;
        return new net.minecraft.world.phys.Vec3(e.points[o], e.points[o + 1], e.points[o + 2]);
    }

    /** The partial-tick fraction the points were last sampled at, or 0 when nothing is stored. */
    public static float partial(int entityId) {
        Entry e = ENTRIES.get(entityId);
        return e == null ? 0f : e.partial;
    }
}
