package com.fensaro.awakened.core.quest;

import com.fensaro.awakened.core.skill.MiningThrottle;
import com.fensaro.awakened.core.terrain.TempTerrain;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Routes player activity to the quest triggers that are about <em>actions</em> rather than power
 * outcomes: blocks mined, items crafted, days survived, ground travelled.
 *
 * Everything here is server-side and feeds {@link QuestSystem}.
 */
public final class QuestActivityEvents {

    private QuestActivityEvents() {}

    /** A step longer than this in one tick is a teleport, not a traversal. */
    private static final double TELEPORT_CUTOFF = 16.0;

    /** Minecraft days are 24000 game ticks. */
    private static final long DAY_TICKS = 24000L;

    /** How often, in game ticks, quests are re-checked against live state. */
    private static final int POLL_INTERVAL_TICKS = 20;

    /** Per-player pollers: the travel meter and the day clock. Ephemeral, so in-memory only. */
    private static final Map<UUID, Tracker> TRACKERS = new ConcurrentHashMap<>();

    /** Rate-limits mining reports per player. */
    private static final MiningThrottle MINE_THROTTLE = new MiningThrottle(1);

    public static void register(IEventBus gameBus) {
        gameBus.addListener(QuestActivityEvents::onBlockBreak);
        gameBus.addListener(QuestActivityEvents::onCraft);
        gameBus.addListener(QuestActivityEvents::onPlayerTick);
        gameBus.addListener(QuestActivityEvents::onLogout);
    }

    private static void onBlockBreak(BlockEvent.BreakEvent event) {
        // Probe breaks from TempTerrain are not real mining and must not count.
        if (TempTerrain.isProbe(event)) return;
        if (event.getPlayer() instanceof ServerPlayer player && MINE_THROTTLE.accept(player)) {
            QuestSystem.report(player, QuestTrigger.MINE_BLOCKS, 1);
        }
    }

    private static void onCraft(PlayerEvent.ItemCraftedEvent event) {
        // Crafts with an empty result are not reported.
        if (event.getEntity() instanceof ServerPlayer player && !event.getCrafting().isEmpty()) {
            QuestSystem.onItemCrafted(
                    player, BuiltInRegistries.ITEM.getKey(event.getCrafting().getItem()).toString());
        }
    }

    private static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // The tracker is created on a player's first tick and removed at logout.
        Tracker t = TRACKERS.computeIfAbsent(player.getUUID(), k -> new Tracker());
        ServerLevel level = player.level();

        // 1. Periodically let the quest system re-check quests that no event reports.
        if (++t.pollTicks >= POLL_INTERVAL_TICKS) {
            t.pollTicks = 0;
            QuestSystem.poll(player);
        }

        // 2. Distance covered. A step longer than TELEPORT_CUTOFF is a teleport and does not count,
        //    nor does movement while carried; the mark still moves, so the next real step counts
        //    from the landing spot.
        Vec3 pos = player.position();
        if (t.hasLast) {
            double dx = pos.x - t.lastX;
            double dz = pos.z - t.lastZ;
            double step = Math.sqrt(dx * dx + dz * dz); // horizontal only
            // A zero step, from standing still or moving only vertically, is skipped along with
            // teleports and carried movement.
            if (step > 0 && step <= TELEPORT_CUTOFF && !TravelGate.carried(player)) {
                t.distance += step;
                // Only whole blocks are reported. Example: 0.3 per tick reaches 1.2 after four
                // ticks, reports 1 and keeps 0.2.
                if (t.distance >= 1.0) {
                    int whole = (int) t.distance;
                    t.distance -= whole;
                    QuestSystem.report(player, QuestTrigger.TRAVEL_DISTANCE, whole);
                }
            }
        }
        // The baseline updates even after a skipped step, so a teleport's landing spot becomes the
        // new start.
        t.lastX = pos.x;
        t.lastZ = pos.z;
        t.hasLast = true;

        // 3. Every day boundary passed since the last check counts as a survived night.
        long dayIndex = level.getGameTime() / DAY_TICKS;
        // The first tick only records the day, so joining mid-day does not count a night.
        if (!t.hasDay) {
            t.lastDay = dayIndex;
            t.hasDay = true;
        } else if (dayIndex > t.lastDay) {
            // Several boundaries passed at once are reported together. Example: lastDay 3 and
            // dayIndex 5 report 2.
            QuestSystem.report(player, QuestTrigger.SURVIVE_NIGHTS, (int) (dayIndex - t.lastDay));
            t.lastDay = dayIndex;
        }
    }

    private static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        UUID id = event.getEntity().getUUID();
        // Clearing the tracker makes the next login re-baseline both position and day rather than
        // counting the time offline.
        TRACKERS.remove(id);
        MINE_THROTTLE.clear(id);
        QuestSystem.forget(id);
    }

    /** Per-player polling state for the world-derived triggers. */
    private static final class Tracker {
        private boolean hasLast;
        private double lastX, lastZ;
        /** Sub-block remainder carried between ticks, so short steps still add up exactly. */
        private double distance;

        private boolean hasDay;
        private long lastDay;

        private int pollTicks;
    }
}
