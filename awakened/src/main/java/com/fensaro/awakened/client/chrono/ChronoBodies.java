/*
 * Tracks one timed look per entity id and decides each frame whether a body is drawn as NEGATIVE,
 * as DEVELOP, or unchanged. negative, flicker and develop store a Timed record stamped with
 * ChronoFxClient.now(), replacing any earlier record for that id. look adds partialTick to the
 * record's age and, outside its window, falls back to ChronoHeld and time-stop field coverage.
 * tick drops expired records and clear empties the map.
 */
package com.fensaro.awakened.client.chrono;

import com.fensaro.awakened.content.chronokinetic.ChronoHeld;
import com.fensaro.awakened.core.net.ChronoFxPayload;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Per-body look state driven by timed events: {@link #negative} and
 * {@link #flicker} hold a body in NEGATIVE, {@link #develop} plays a DEVELOP
 * reveal. Bodies held by {@link ChronoHeld} fall back to NEGATIVE unless a
 * time-stop field already covers them. {@link #look} is the single read the
 * render pass asks.
 */
public final class ChronoBodies {

    private ChronoBodies() {}

    /** Flicker start that is never reached: the body stays solid to the end. */
    private static final int NO_FLICKER = Integer.MAX_VALUE;

    /** The two looks a body can wear. */
    public enum Mode { NEGATIVE, DEVELOP }

    /** What to draw for one body this frame; {@code seed} is the entity id. */
    public record Look(Mode mode, float amount, int seed) {}

    /**
     * A timed look. {@code start} and {@code delay} are client ticks,
     * {@code length} is how long it lasts after the delay, and
     * {@code flickerFrom} is the tick after which the look flickers.
     */
    private record Timed(Mode mode, int start, int delay, int length, int flickerFrom) {}

    /**
     * One entry per entity id; a new call for the same id replaces the old look rather than
     * stacking with it.
     */
    private static final Map<Integer, Timed> TIMED = new HashMap<>();

    /** Hold a body in NEGATIVE for {@code ticks}. */
    public static void negative(int entityId, int ticks) {
        // Zero or negative ticks are ignored, which leaves any existing look in place.
        if (ticks > 0) TIMED.put(entityId,
            new Timed(Mode.NEGATIVE, ChronoFxClient.now(), 0, ticks, NO_FLICKER));
    }

    /** Hold a body in NEGATIVE for {@code ticks}, then flicker it for
     *  {@code flicker} more ticks. */
    public static void negative(int entityId, int ticks, int flicker) {
        // length covers both phases and flickerFrom marks the switch: ticks 10 and flicker 4 give
        // a solid look for ages 0 to 10 and flicker for ages 10 to 14; a negative flicker counts
        // as 0.
        if (ticks > 0) TIMED.put(entityId, new Timed(
            Mode.NEGATIVE, ChronoFxClient.now(), 0, ticks + Math.max(0, flicker), ticks));
    }

    /** Flicker a body in NEGATIVE for {@code ticks}, starting now. */
    public static void flicker(int entityId, int ticks) {
        // A flickerFrom of 0 makes the whole look a flicker from its first tick.
        if (ticks > 0) TIMED.put(entityId,
            new Timed(Mode.NEGATIVE, ChronoFxClient.now(), 0, ticks, 0));
    }

    /** On during the second and fourth tick after the flicker starts. */
    private static boolean flickerOn(float sinceFlicker) {
        // Truncated to whole ticks: ages 1.0 to 1.99 and 3.0 to 3.99 are on and all others are
        // off, including every age from 4 onward.
        int phase = (int) sinceFlicker;
        return phase == 1 || phase == 3;
    }

    /** Play a DEVELOP reveal for {@code ticks}, starting after {@code delay} ticks. */
    public static void develop(int entityId, int ticks, int delay) {
        // A negative delay is clamped to 0 below, so the reveal starts at once.
        Timed held = TIMED.get(entityId);
        // Never develop a body that is currently held in NEGATIVE.
        if (ticks > 0 && (held == null || held.mode != Mode.NEGATIVE))
            TIMED.put(entityId, new Timed(Mode.DEVELOP, ChronoFxClient.now(), Math.max(0, delay), ticks, NO_FLICKER));
    }

    /** Resolve what a body is doing right now, or null to leave it untouched. */
    public static Look look(Entity body) {
        int id = body.getId();
        // Skips the lookup when nothing is timed.
        Timed timed = TIMED.isEmpty() ? null : TIMED.get(id);
        if (timed != null) {
            // Age since the delay ended, including the partial tick: start 100, delay 5, now 107
            // and partial 0.5 give 2.5; the age is negative while the delay runs.
            float lived = ChronoFxClient.now() - timed.start - timed.delay + ChronoFxClient.partialTick();
            // Outside the window the timed look is ignored and the held fallback below decides.
            if (lived >= 0f && lived < timed.length) {
                if (timed.mode == Mode.NEGATIVE) {
                    // Solid before flickerFrom; after it, only the on-phase ticks draw NEGATIVE.
                    if (lived < timed.flickerFrom || flickerOn(lived - timed.flickerFrom))
                        return new Look(Mode.NEGATIVE, 1f, id);
                    // Flicker off-phase: only a held body keeps the look.
                    return ChronoHeld.isHeld(body) ? new Look(Mode.NEGATIVE, 1f, id) : null;
                }
                // DEVELOP steps aside while the body is held.
                if (!ChronoHeld.isHeld(body)) {
                    // Amount falls from 1 to 0 across the length: at lived 5 of 20 it is 0.75. A
                    // held body skips this and reaches the fallback.
                    return new Look(Mode.DEVELOP, 1f - Mth.clamp(lived / timed.length, 0f, 1f), id);
                }
            }
        }
        // No timed look: a held body shows NEGATIVE unless a field already covers it.
        return ChronoHeld.isHeld(body) && !coveredByField(body) ? new Look(Mode.NEGATIVE, 1f, id) : null;
    }

    /** Is the body's centre inside any active time-stop field? */
    private static boolean coveredByField(Entity body) {
        // Tests the point at half the bounding-box height above the feet.
        Vec3 chest = body.position().add(0, body.getBbHeight() * 0.5, 0);
        float partialTick = ChronoFxClient.partialTick();
        for (ChronoFxClient.Effect field : ChronoFxClient.effects(ChronoFxPayload.Kind.TIME_STOP)) {
            if (ChronoNegative.covers(field, chest, field.age(partialTick))) return true;
        }
        return false;
    }

    /** Drop timed looks past their length. */
    static void tick() {
        int now = ChronoFxClient.now();
        Iterator<Timed> it = TIMED.values().iterator();
        while (it.hasNext()) {
            Timed t = it.next();
            // Removal needs an age above length, while look() stops at length, so the look ends a
            // tick before the entry is dropped.
            if (now - t.start - t.delay > t.length) it.remove();
        }
    }

    /**
     * Drops every timed look at once.
     */
    static void clear() {
        TIMED.clear();
    }
}
