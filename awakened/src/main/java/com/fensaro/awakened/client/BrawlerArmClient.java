package com.fensaro.awakened.client;

import com.fensaro.awakened.client.render.ArmStretch;
import com.fensaro.awakened.core.AwId;
import com.fensaro.awakened.core.data.AwakenedAttachments;
import com.fensaro.awakened.core.data.BrawlerVisual;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * The Brawler's grapple arm on the client: the arm stretches out to the target's chest, holds there,
 * then retracts. When the synced visual ends, the arm retracts locally from its last tip. Purely
 * visual; nothing is sent to the server.
 */
public final class BrawlerArmClient {
    private BrawlerArmClient() {}

    /**
     * Per-entity reach track. The tip is kept from the last good position so a retract can run from
     * it when the target or the synced visual goes away.
     */
    private static final class Track {
        /**
         * Phase 1 and 2 extend and hold, phase 3 retracts, and any other value drops the track.
         * `local` marks a retract timed from the last tip rather than the synced phase.
         */
        int phase = 0;
        boolean local;
        long startNanos;
        float fromReach;
        Vec3 tip;
        float reach;

        void begin(int newPhase, boolean asLocal, long nanos) {
            this.phase = newPhase;
            this.local = asLocal;
            this.startNanos = nanos;
            // Carrying the live reach over means a phase change mid-extend continues without a
            // jump. For example, a retract begun at reach 0.5 takes 1.5 ticks.
            this.fromReach = this.reach; // resume from the live reach
        }
    }

    /**
     * Keyed by entity id. Entries leave only when a retract ends, nothing was extended, or the
     * phase is unknown.
     */
    private static final Map<Integer, Track> TRACKS = new HashMap<>();

    /** Nanoseconds per game tick. */
    private static final double NANOS_PER_TICK = 50_000_000.0;
    /** Ticks for a full extend or retract. */
    private static final double REACH_TICKS = 3.0;

    public static void register() {
        // Feed the arm stretch renderer.
        ArmStretch.addSource(BrawlerArmClient::reach);
        // Hold the reel-in pose while attached.
        AwakenedAnimations.holdLoop(AwId.of("brawler_reel_in"), BrawlerArmClient::attached);
    }

    /** Whether the player is latched for a reel-in — pose-channel predicate. */
    public static boolean attached(Player player) {
        // Read from the synced visual, so this works for any player the client can see.
        return player.getData(AwakenedAttachments.BRAWLER_VISUAL).attached();
    }

    /**
     * The arm's reach read off the synced visual, or {@code null} when there is nothing to draw or the
     * retract has finished.
     */
    public static ArmStretch.Reach reach(LivingEntity entity, float partialTick) {
        BrawlerVisual visual = entity.getData(AwakenedAttachments.BRAWLER_VISUAL);
        int sourceId = entity.getId();
        long nowNanos = System.nanoTime();
        Track track = TRACKS.get(sourceId);

        // Visual ended: retract from the last tip on a local clock.
        if (!visual.active()) {
            if (track == null) {
                return null;
            }
            // A synced track switches to a local retract once. Later calls keep that local clock
            // until the reach reaches zero.
            if (!track.local) {
                if (track.tip == null || track.reach <= 0.0f) {
                    TRACKS.remove(sourceId); // nothing extended — nothing to retract
                    return null;
                }
                track.begin(3, true, nowNanos); // switch to a local retract
            }
            return retract(sourceId, track, track.tip, elapsed(track, nowNanos), false);
        }
        if (track == null) {
            track = new Track();
            TRACKS.put(sourceId, track);
        }
        // A local retract begun because the target went away keeps its own clock while the
        // target is still missing.
        if (track.local && (visual.phase() == 1 || visual.phase() == 2)
                && chestOf(visual.target(), partialTick) == null) {
            return retract(sourceId, track, track.tip, elapsed(track, nowNanos), false);
        }
        // Restart the clock when the synced phase changes, or when a new synced visual arrives
        // after a local retract. A stale local track would otherwise keep its retract clock.
        if (track.local || track.phase != visual.phase()) {
            track.begin(visual.phase(), false, nowNanos);
        }
        double elapsedTicks = elapsed(track, nowNanos);

        return switch (visual.phase()) {
            // Extend and hold on the target's chest.
            case 1, 2 -> {
                Vec3 tip = chestOf(visual.target(), partialTick);
                if (tip == null) {
                    if (track.tip == null) {
                        yield null; // the chest never resolved — no arm
                    }
                    // target gone: retract from the last tip
                    track.begin(3, true, nowNanos);
                    // The local clock was just restarted, so the elapsed time is zero.
                    yield retract(sourceId, track, track.tip, 0.0, false);
                }
                // The reach grows by elapsed/3 from where it was and is capped at 1. For example,
                // from 0 after 1.5 ticks it is 0.5. The hold phase uses the same formula, so it
                // stays at 1.
                float reach = (float) Math.min(1.0, track.fromReach + elapsedTicks / REACH_TICKS);
                track.tip = tip;
                track.reach = reach;
                yield new ArmStretch.Reach(tip, reach, false);
            }
            // Retract toward the synced point.
            case 3 -> retract(sourceId, track, new Vec3(visual.x(), visual.y(), visual.z()), elapsedTicks, false);
            // An unknown phase, such as 0, clears the track so nothing is drawn.
            default -> {
                TRACKS.remove(sourceId);
                yield null;
            }
        };
    }

    private static double elapsed(Track track, long nowNanos) {
        // Never negative, so reach never runs backwards.
        return Math.max(0.0, (nowNanos - track.startNanos) / NANOS_PER_TICK);
    }

    private static ArmStretch.Reach retract(int sourceId, Track track, Vec3 tip, double elapsedTicks, boolean left) {
        // A zero starting reach is treated as full, so a retract from a fresh track still plays
        // all 3 ticks.
        float from = track.fromReach <= 0.0f ? 1.0f : track.fromReach;
        float reach = (float) Math.max(0.0, from - elapsedTicks / REACH_TICKS);
        // A finished retract drops the track, so the next call with an ended visual returns null
        // early.
        if (reach <= 0.0f) {
            TRACKS.remove(sourceId);
            return null;
        }
        track.tip = tip;
        track.reach = reach;
        return new ArmStretch.Reach(tip, reach, left);
    }

    private static Vec3 chestOf(int targetId, float partialTick) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return null;
        }
        Entity target = mc.level.getEntity(targetId);
        // A dead or unloaded target gives null, which makes the arm retract from its last tip.
        if (target == null || !target.isAlive()) {
            return null;
        }
        // 55% of height: roughly chest level
        return target.getPosition(partialTick).add(0.0, target.getBbHeight() * 0.55, 0.0);
    }
}
