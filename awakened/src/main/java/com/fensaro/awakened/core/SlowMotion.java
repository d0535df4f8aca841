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
 * Client half of slow motion: a slowed body ticks only once per beat of {@code divisor} ticks, and its
 * partial tick is stretched across the beat so it still moves smoothly.
 */
@EventBusSubscriber(modid = "awakened")
public final class SlowMotion {

    /** How often stale bodies are swept, and how long a body may go unseen before it is dropped, in game ticks. */
    private static final long SWEEP_INTERVAL = 200;
    /**
     * A body unseen for more than 40 ticks is dropped at the next sweep. Sweeps run at most once
     * every 200 ticks.
     */
    private static final long STALE_AFTER = 40;

    private static final Map<Integer, Body> BODIES = new ConcurrentHashMap<>();
    private static volatile long lastSweep;

    /** One body's position within its slowed beat. */
    private static final class Body {
        int divisor;
        int phase;
        boolean skipping;
        long seen;
    }

    private SlowMotion() {
    }

    /**
     * Advances this body's beat and returns whether it should tick now. Unslowed bodies always tick;
     * a body whose divisor just changed ticks and restarts its beat.
     */
    public static boolean beginClientTick(Entity entity) {
        int divisor = tickDivisor(entity);
        // A divisor of 1 or less means the body is not slowed. Players always get 1 here.
        if (divisor < 2) {
            // Leaving slow motion: put the interpolation length back.
            if (BODIES.remove(entity.getId()) != null)
                restoreInterpolation(entity);
            return true;
        }
        long now = entity.level().getGameTime();
        // Sweeping happens only from a slowed body's tick.
        sweep(now);

        Body body = BODIES.computeIfAbsent(entity.getId(), id -> new Body());
        body.seen = now;

        // A new Body starts with divisor 0, so the first slowed tick always takes this branch,
        // ticks, and starts the beat at phase 0.
        if (body.divisor != divisor) {
            body.divisor = divisor;
            body.phase = 0;
            body.skipping = false;
            shortenInterpolation(entity);
            return true;
        }

        // With a divisor of 3 the phase runs 1, 2, 0, 1, 2, 0. The body ticks only at phase 0
        // unless it is a passenger or the local player rides it.
        body.phase = (body.phase + 1) % divisor;
        body.skipping = body.phase != 0;
        return !holdingBack(entity);
    }

    /** Whether this body is on an off-beat tick. Passengers never are. */
    public static boolean skipping(Entity entity) {
        Body body = BODIES.get(entity.getId());
        return body != null && body.skipping && !entity.isPassenger();
    }

    /** Whether this body's tick is held back: it is skipping and the local player does not ride it. */
    public static boolean holdingBack(Entity entity) {
        return skipping(entity) && !owned(entity);
    }

    /** Whether this body is slowed and not ridden by the local player. */
    public static boolean smoothed(Entity entity) {
        return tickDivisor(entity) > 1 && !owned(entity);
    }

    private static int tickDivisor(Entity entity) {
        // Players are never slowed by this class.
        return entity instanceof Player ? 1 : TickFreeze.divisorOf(entity);
    }

    /** Whether the local player rides this entity, directly or indirectly. */
    private static boolean owned(Entity mount) {
        if (!mount.isVehicle())
            return false;
        for (Entity rider : mount.getIndirectPassengers())
            if (rider instanceof Player player && player.isLocalPlayer())
                return true;
        return false;
    }

    /** Stretches the partial tick across the whole beat so a slowed body moves smoothly between its ticks. */
    public static float partialTick(Entity entity, float partialTick) {
        Body body = BODIES.get(entity.getId());
        if (body == null || body.divisor < 2 || entity.isPassenger() || owned(entity))
            return partialTick;
        // For example, divisor 4, phase 2 and partial tick 0.5 give (2 + 0.5) / 4 = 0.625. The
        // result is clamped to between 0 and 1.
        float stretched = (body.phase + partialTick) / body.divisor;
        return stretched < 0 ? 0 : Math.min(stretched, 1);
    }

    private static void shortenInterpolation(Entity entity) {
        // A body the local player rides ticks every tick, so its interpolation is left alone.
        if (owned(entity))
            return;
        if (entity.getInterpolation() != null)
            entity.getInterpolation().setInterpolationLength(1);
    }

    private static void restoreInterpolation(Entity entity) {
        if (entity.getInterpolation() != null)
            entity.getInterpolation().setInterpolationLength(3);
    }

    private static void sweep(long now) {
        // lastSweep starts at 0 and is reset on unload, so the first slowed tick of a level sweeps
        // at once.
        if (now - lastSweep < SWEEP_INTERVAL)
            return;
        lastSweep = now;
        Iterator<Map.Entry<Integer, Body>> it = BODIES.entrySet().iterator();
        while (it.hasNext())
            if (now - it.next().getValue().seen > STALE_AFTER)
                it.remove();
    }

    @SubscribeEvent
    public static void onLevelUnload(LevelEvent.Unload event) {
        if (event.getLevel().isClientSide()) {
            // Entity ids belong to a level, so bodies are dropped when a client level unloads
            // rather than carried into the next one.
            BODIES.clear();
            lastSweep = 0;
        }
    }
}
