/*
 * Slows entities on the client: each non-player entity whose TickFreeze divisor is 2 or more gets
 * a Body that counts client ticks and lets its tick run once per divisor ticks. beginClientTick is
 * meant to run once per entity per client tick and decides whether that tick runs; skipping and
 * holdingBack report the same decision to other callers; partialTick spreads rendering across the
 * skipped ticks. A body carrying the local player is never held back or stretched. Entries unseen
 * for a while are swept, and all are cleared when a client level unloads because entity ids get
 * reused.
 */
package com.fensaro.awakened.core;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.LevelEvent;

/**
 * Client-side slow motion: a body slowed by {@link TickFreeze} ticks only once every divisor client ticks, and is drawn
 * interpolated across the ticks it skips. Players are never slowed here.
 */
@EventBusSubscriber(modid = "awakened")
public final class SlowMotion {

    /** How often stale entries are swept, in game ticks. */
    private static final long SWEEP_INTERVAL = 200L;

    /** How long a body may go unseen before the sweep forgets it, in game ticks. */
    private static final long STALE_AFTER = 40L;

    /** Per entity id. */
    private static final Map<Integer, Body> BODIES = new ConcurrentHashMap<>();

    /** Game time of the last sweep. */
    private static volatile long lastSweep;

    /**
     * Per-entity counters; one is created the first time an entity is seen slowed and removed when
     * its divisor drops below 2 or when it goes stale.
     */
    private static final class Body {
        /** Client ticks since this body's last tick, modulo the divisor. */
        int phase;
        /** The divisor this body is slowed by. */
        int divisor;
        /** Whether the current client tick is withheld from this body. */
        boolean skipping;
        /** Game time this body was last seen. */
        long seen;
    }

    private SlowMotion() {
    }

    /**
     * Whether this entity's tick should run now. Called once per client tick per entity; advances the phase of slowed
     * bodies and forgets bodies that are no longer slowed.
     */
    public static boolean beginClientTick(Entity entity) {
        // A divisor of 0 or 1 both mean full speed here.
        int divisor = tickDivisor(entity);
        if (divisor < 2) {
            // The entry is removed as soon as the body is no longer slowed, so a later slowdown
            // starts again from phase 0.
            if (BODIES.remove(entity.getId()) != null) {
                restoreInterpolation(entity);
            }
            return true;
        }
        long now = entity.level().getGameTime();
        sweep(now);
        // Keyed by entity id, which is why the map is cleared on level unload.
        Body body = BODIES.computeIfAbsent(entity.getId(), id -> new Body());
        body.seen = now;
        // On a new body or a changed divisor the counters restart and this tick always runs, so a
        // change of speed takes effect from a tick that runs.
        if (body.divisor != divisor) {
            body.divisor = divisor;
            body.phase = 0;
            body.skipping = false;
            shortenInterpolation(entity);
            return true;
        }
        // Example with divisor 3: phases go 1, 2, 0, 1, 2, 0, so skipping is true, true, false and
        // the body ticks once every three client ticks.
        body.phase = (body.phase + 1) % divisor;
        body.skipping = body.phase != 0;
        return !holdingBack(entity);
    }

    /**
     * Whether this body is withheld on the current client tick. Unknown bodies and passengers are not.
     */
    public static boolean skipping(Entity entity) {
        Body body = BODIES.get(entity.getId());
        // Passengers are never skipped here, so a ridden entity moves at its vehicle's pace.
        return body != null && body.skipping && !entity.isPassenger();
    }

    /**
     * Whether this body's tick is held back now: skipping, and not carrying the local player.
     */
    public static boolean holdingBack(Entity entity) {
        if (!skipping(entity)) {
            return false;
        }
        // A vehicle carrying the local player keeps ticking even on skipped ticks, so the player's
        // own ride is not held back.
        return !owned(entity);
    }

    /**
     * Whether this body is slowed and not carrying the local player.
     */
    public static boolean smoothed(Entity entity) {
        // Reads the divisor live rather than the stored Body, so it is true from the first tick of
        // a slowdown.
        return tickDivisor(entity) > 1 && !owned(entity);
    }

    /** Players always tick at full rate. */
    private static int tickDivisor(Entity entity) {
        // Players get 1, so beginClientTick never creates a Body for them.
        return entity instanceof Player ? 1 : TickFreeze.divisorOf(entity);
    }

    /**
     * Whether the local player is among the entity's passengers.
     */
    private static boolean owned(Entity entity) {
        if (!entity.isVehicle()) {
            return false;
        }
        // Indirect passengers include riders of riders, so a player on a stack of mounts still
        // counts.
        for (Entity rider : entity.getIndirectPassengers()) {
            if (rider instanceof Player player && player.isLocalPlayer()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The partial tick to draw this body at: for a slowed body, stretched across its divisor's worth of client ticks.
     */
    public static float partialTick(Entity entity, float partialTick) {
        Body body = BODIES.get(entity.getId());
        if (body == null || body.divisor < 2 || entity.isPassenger() || owned(entity)) {
            return partialTick;
        }
        // Example with divisor 3, phase 1 and a frame halfway through the tick: (1 + 0.5) / 3 =
        // 0.5, so the body is drawn halfway between its positions over three client ticks. The
        // result is clamped to 0 to 1.
        float stretched = (body.phase + partialTick) / body.divisor;
        return stretched < 0.0F ? 0.0F : Math.min(stretched, 1.0F);
    }

    private static void shortenInterpolation(Entity entity) {
        if (owned(entity)) {
            return;
        }
    }

    private static void restoreInterpolation(Entity entity) {
    }

    private static void sweep(long now) {
        // At most one sweep per SWEEP_INTERVAL game ticks, so the scan over every entry does not
        // run each tick.
        if (now - lastSweep < SWEEP_INTERVAL) {
            return;
        }
        lastSweep = now;
        Iterator<Map.Entry<Integer, Body>> it = BODIES.entrySet().iterator();
        while (it.hasNext()) {
            // An entry unseen for more than STALE_AFTER ticks is dropped, for example a body that
            // unloaded while slowed.
            if (now - it.next().getValue().seen > STALE_AFTER) {
                it.remove();
            }
        }
    }

    /** Entity ids are reused, so nothing recorded for an unloaded client level may carry over. */
    @SubscribeEvent
    public static void onLevelUnload(LevelEvent.Unload event) {
        // Server levels unloading leave the client table alone.
        if (event.getLevel().isClientSide()) {
            BODIES.clear();
            // Resetting lastSweep lets the new level sweep as soon as it reaches the interval from
            // time 0.
            lastSweep = 0;
        }
    }
}
