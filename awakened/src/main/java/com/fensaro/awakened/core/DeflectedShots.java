/*
 * Remembers, by entity id, which player turned a projectile and on which game tick, so callers can
 * ask whether a shot was turned, by whom, or on the current tick. Each mark lasts a set number of
 * ticks. Lookups through live drop an expired entry as soon as they see it, a server tick sweep
 * clears the rest, and the map is emptied when the server stops.
 */
package com.fensaro.awakened.core;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "awakened")
public final class DeflectedShots {
    public static final int MEMORY_TICKS = 100;
    private static final int SWEEP_INTERVAL = 20;
    private static final Map<Integer, Turn> TURNED = new ConcurrentHashMap<>();

    private DeflectedShots() {
    }

    private record Turn(UUID by, long tick, long until) {
    }

    public static void mark(Entity shot, UUID by) {
        mark(shot, by, MEMORY_TICKS);
    }

    public static void mark(Entity shot, UUID by, int memoryTicks) {
        long now = shot.level().getGameTime();
        // Marking again replaces the earlier entry, so the newest deflector and tick win.
        TURNED.put(shot.getId(), new Turn(by, now, now + memoryTicks));
    }

    public static boolean turned(Entity shot) {
        return live(shot) != null;
    }

    public static boolean turnedBy(Entity shot, UUID by) {
        Turn turn = live(shot);
        return turn != null && turn.by.equals(by);
    }

    public static boolean turnedThisTick(Entity shot) {
        Turn turn = live(shot);
        return turn != null && turn.tick == shot.level().getGameTime();
    }

    private static Turn live(Entity shot) {
        Turn turn = TURNED.get(shot.getId());
        if (turn == null) return null;
        // The mark still holds on its until tick itself: marked at tick 500 with 100 ticks of
        // memory, it expires from tick 601.
        if (shot.level().getGameTime() > turn.until) {
            TURNED.remove(shot.getId());
            return null;
        }
        return turn;
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (TURNED.isEmpty()) return;
        long now = event.getServer().overworld().getGameTime();
        // The sweep runs once every 20 ticks by overworld time, while live compares against the
        // shot's own level time.
        if (now % SWEEP_INTERVAL != 0) return;
        TURNED.values().removeIf(turn -> now > turn.until);
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        TURNED.clear();
    }

    public static void clearAll() {
        TURNED.clear();
    }
}
