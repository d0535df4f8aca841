/*
 * Keeps the client's copy of the combo and stamps the start time of each feel effect so renderers
 * can read effect ages. apply() takes each server packet. A drop clears the combo and records how
 * long it ran, while any other event overwrites count, pause and remaining window, then fires that
 * event's pop, sounds, shake or FOV kick. Each unpaused client tick runs the queued sounds and the
 * two hurry warnings, and having no level resets everything. Age readers return now minus a stored
 * millisecond stamp.
 */
package com.fensaro.awakened.client;

import com.fensaro.awakened.content.brawler.BrawlerTuning;
import com.fensaro.awakened.core.net.BrawlerComboPayload;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Util;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * The combo as last reported by the server, interpolated locally so the
 * window can be watched draining. Feel only — the server reports count,
 * tier and the clock.
 */
public final class BrawlerComboState {

    /**
     * Half of Long.MIN_VALUE, so now − NEVER cannot overflow for a non-negative clock. Unset
     * effects then read as hugely old and fail every "age < duration" test.
     */
    private static final long NEVER = Long.MIN_VALUE / 2;

    private static int count;
    private static int tier;
    /**
     * Comes straight from the server on every packet; sessionBest is the locally tracked one.
     */
    private static int best;
    private static boolean paused;

    /** Ticks of window left as reported, for local interpolation. */
    private static int remainingAtReceipt;
    /**
     * Wall-clock milliseconds at the last packet, used as the base for interpolating
     * remainingTicks.
     */
    private static long receivedMs;
    /** Best combo seen this session. */
    private static int sessionBest;
    /** Best at the moment the current combo started — "a new best" test. */
    private static int bestBeforeCombo;

    // --- feel timestamps --------------------------------------------------

    private static long hitMs = NEVER;
    /**
     * Pop animation inputs read through hitStartScale() and hitPeakScale(); set by onHit and by a
     * cash-in.
     */
    private static float hitStartScale = 1f;
    private static float hitPeakScale = 1.6f;
    private static boolean hitTenth;
    private static long tierUpMs = NEVER;
    private static long spentMs = NEVER;
    private static int spentCount;
    private static long dropMs = NEVER;
    private static int endedCombo;
    private static boolean endedWasBest;
    private static long fovKickMs = NEVER;
    private static long freeMs = NEVER;
    /**
     * How many hurry warnings (0 to 2) have sounded for the current window. A hit, cash-in or drop
     * resets it so a refreshed window can warn again.
     */
    private static int hurryStage;

    private BrawlerComboState() {
    }

    public static void register(IEventBus gameBus) {
        gameBus.addListener(BrawlerComboState::onClientTick);
    }

    public static void apply(BrawlerComboPayload p) {
        long now = Util.getMillis();
        int previous = count;

        if (p.event() == BrawlerComboPayload.EVENT_DROP) {
            endedCombo = p.count();
            // Counts as a best only if it beat the best seen when the combo began: with
            // bestBeforeCombo 12, ending at 13 is a best, ending at 12 is not.
            endedWasBest = endedCombo > 0 && endedCombo > bestBeforeCombo;
            dropMs = now;
            count = 0;
            tier = 0;
            paused = false;
            remainingAtReceipt = 0;
            hurryStage = 0;
            BrawlerComboSounds.drop(endedCombo);
        } else {
            // Snapshot taken only as a combo starts from zero, before this combo raises
            // sessionBest.
            if (previous <= 0 && p.count() > 0) {
                bestBeforeCombo = sessionBest;
            }
            // Captured before the overwrite so onHit can tell whether the tier actually rose.
            int oldTier = tier;
            count = p.count();
            sessionBest = Math.max(sessionBest, count);
            // Tier is derived locally from the count, not read from the packet.
            tier = BrawlerTuning.tier(count);
            paused = p.paused();
            remainingAtReceipt = p.remainingTicks();

            switch (p.event()) {
                case BrawlerComboPayload.EVENT_HIT, BrawlerComboPayload.EVENT_TIER_UP, BrawlerComboPayload.EVENT_KILL_CARRY -> {
                    // Hit feel plays only when the count rises, so a packet that repeats or lowers
                    // the count does not replay it.
                    if (count > previous) {
                        onHit(now, p.flavor(), p.event() == BrawlerComboPayload.EVENT_TIER_UP, oldTier);
                    }
                }
                case BrawlerComboPayload.EVENT_SPENT -> {
                    // The count before this packet, i.e. the combo that was cashed in.
                    spentCount = previous;
                    spentMs = now;
                    hurryStage = 0;
                    // Pause first, then the score pops.
                    hitMs = now + 500L;
                    hitStartScale = BrawlerTuning.POP_RESTART_FLOOR;
                    hitPeakScale = BrawlerTuning.POP_PEAK;
                    hitTenth = false;
                    BrawlerComboSounds.cashIn();
                }
                case BrawlerComboPayload.EVENT_FREE -> freeMs = now;
                default -> {
                }
            }
        }

        // Updated for every event, drops included, so interpolation restarts from this packet.
        best = p.best();
        receivedMs = now;
    }

    private static void onHit(long now, int flavor, boolean tierUp, int oldTier) {
        // A hit arriving mid-pop bumps from wherever the scale is instead of
        // restarting from rest.
        float current = BrawlerComboAnimator.popScale(now);
        // Example: a hit landing at scale 1.3 with a floor of 1.1 restarts the pop from 1.3; once
        // the scale has settled below the floor, it starts from the floor.
        hitStartScale = Math.max(current, BrawlerTuning.POP_RESTART_FLOOR);
        hitTenth = count % 10 == 0;
        hitPeakScale = hitTenth ? BrawlerTuning.POP_PEAK_TENTH : BrawlerTuning.POP_PEAK;
        // Never start under a cash-in: a hit during its pause queues behind it.
        hitMs = Math.max(now, spentMs + 500L);
        hurryStage = 0;

        BrawlerComboSounds.hit(count, flavor);

        if (flavor == BrawlerComboPayload.FLAVOR_THROW) {
            fovKickMs = now;
        }
        // A non-zero-flavor hit after the free marker started cancels it.
        if (flavor != BrawlerComboPayload.FLAVOR_FIST && BrawlerComboState.freeAge(now) > 0) {
            freeMs = NEVER;
        }
        // Needs both the TIER_UP event and a real rise; the tier-up shake then replaces the
        // per-hit shake.
        if (tierUp && tier > oldTier) {
            tierUpMs = now;
            BrawlerComboSounds.tierUp(tier);
            ScreenShakeFx.local(BrawlerTuning.shakeMagnitude(BrawlerTuning.SHAKE_TIER_UP_DEG), 0, BrawlerTuning.SHAKE_TIER_UP_TICKS);
        } else {
            hitShake(tier);
        }
    }

    /** Screen shake grows with the tier. */
    private static void hitShake(int tier) {
        float deg;
        int ticks;
        // Checked from the highest tier down; below TIER_BRAWL there is no shake.
        if (tier >= BrawlerTuning.TIER_SAVAGE) {
            deg = BrawlerTuning.SHAKE_HIT_SAVAGE_DEG;
            ticks = BrawlerTuning.SHAKE_HIT_SAVAGE_TICKS;
        } else if (tier >= BrawlerTuning.TIER_RAMPAGE) {
            deg = BrawlerTuning.SHAKE_HIT_RAMPAGE_DEG;
            ticks = BrawlerTuning.SHAKE_HIT_RAMPAGE_TICKS;
        } else if (tier >= BrawlerTuning.TIER_BRAWL) {
            deg = BrawlerTuning.SHAKE_HIT_BRAWL_DEG;
            ticks = BrawlerTuning.SHAKE_HIT_BRAWL_TICKS;
        } else {
            return;
        }
        ScreenShakeFx.local(BrawlerTuning.shakeMagnitude(deg), 0, ticks);
    }

    private static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // Runs on every tick while no level is loaded, so nothing carries over into the next
        // world.
        if (mc.level == null) {
            reset();
            return;
        }
        if (mc.isPaused()) {
            return; // queued sounds wait while the game is paused
        }
        BrawlerComboSounds.tick();
        // Short or paused combos never warn.
        if (count < BrawlerTuning.HURRY_MIN_COUNT || paused) return;
        float left = remainingTicks();
        if (hurryStage < 1 && left <= BrawlerTuning.HURRY_TICKS) {
            hurryStage = 1;
            BrawlerComboSounds.hurry();
        }
        // If the window is already under both thresholds, both stages advance in the same tick and
        // two hurry sounds play.
        if (hurryStage < 2 && left <= BrawlerTuning.HURRY_SECOND_TICKS) {
            hurryStage = 2;
            BrawlerComboSounds.hurry();
        }
    }

    public static void reset() {
        count = 0;
        tier = 0;
        paused = false;
        remainingAtReceipt = 0;
        endedCombo = 0;
        endedWasBest = false;
        sessionBest = 0;
        bestBeforeCombo = 0;
        // All effect ages become huge, so no effect is showing. best is left alone because the
        // next packet overwrites it.
        hitMs = tierUpMs = spentMs = dropMs = fovKickMs = freeMs = NEVER;
        hurryStage = 0;
        BrawlerComboSounds.clear();
    }

    // --- reads ------------------------------------------------------------

    public static int count() { return count; }
    public static int tier() { return tier; }
    public static int best() { return best; }
    public static boolean paused() { return paused; }

    public static long hitAge(long now) { return now - hitMs; }
    public static float hitStartScale() { return hitStartScale; }
    public static float hitPeakScale() { return hitPeakScale; }
    public static boolean hitTenth() { return hitTenth; }

    public static long tierUpAge(long now) { return now - tierUpMs; }

    public static long spentAge(long now) { return now - spentMs; }
    public static int spentCount() { return spentCount; }

    public static long dropAge(long now) { return now - dropMs; }
    public static int endedCombo() { return endedCombo; }
    public static boolean endedWasBest() { return endedWasBest; }

    public static long fovKickAge(long now) { return now - fovKickMs; }

    public static long freeAge(long now) { return now - freeMs; }
    public static boolean freeShowing(long now) {
        long a = freeAge(now);
        // Shows for FREE_LABEL_MS after the marker; a cancelled marker (NEVER) fails the upper
        // bound.
        return a >= 0 && a < BrawlerTuning.FREE_LABEL_MS;
    }

    /** Remaining window in ticks, interpolated between server packets. */
    public static float remainingTicks() {
        if (count <= 0) return 0f;
        // A paused window stays frozen at the reported value.
        if (paused) return remainingAtReceipt;
        // 50 ms per tick at 20 ticks a second: a reported 40 ticks read 500 ms later gives 40 − 10
        // = 30.
        float elapsed = (Util.getMillis() - receivedMs) / 50f;
        return Math.max(0f, remainingAtReceipt - elapsed);
    }

    /** 1.0 = full window, 0.0 = gone. */
    public static float windowFraction() {
        // Capped at 1 so a report above COMBO_WINDOW_TICKS still shows as a full bar.
        return Math.min(1f, remainingTicks() / BrawlerTuning.COMBO_WINDOW_TICKS);
    }
}
