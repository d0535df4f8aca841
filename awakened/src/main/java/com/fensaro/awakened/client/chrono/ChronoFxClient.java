/*
 * Keeps the client's record of chrono visual effects received from server broadcasts. accept()
 * routes each payload by kind: starting kinds create an Effect through put(), while resolve and
 * end kinds stamp a tick on the matching live effects. Held impacts are attached to a host effect
 * when one is found. onClientTick advances a private tick counter only while a level is loaded and
 * the game is unpaused, drops each effect once its tail past endTick has run out, and then drives
 * the other chrono helpers. All state is static and is wiped by sync() whenever the client level
 * object changes, so both accept() and the tick call sync() first.
 */
package com.fensaro.awakened.client.chrono;

import com.fensaro.awakened.client.chrono.ending.FilmBurnEnding;
import com.fensaro.awakened.client.chrono.ending.HeldImpactLook;
import com.fensaro.awakened.client.render.StasisPropRenderer;
import com.fensaro.awakened.content.chronokinetic.TimeStopAbility;
import com.fensaro.awakened.core.net.ChronoFxPayload;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;

public final class ChronoFxClient {
    /**
     * One live effect. The payload fields are fixed at creation; the mutable fields are stamped
     * later. Every time here is on ChronoFxClient's own tick counter, not the game clock.
     */
    public static final class Effect {
        public final ChronoFxPayload.Kind kind;
        public final int entityId;
        public final Vec3 pos;
        public final float radius;
        public final int duration;
        public final int seed;
        public final List<Vec3> points;
        public final int start;
        /**
         * Non-null only for an impact tied to a running field or lock. Its lifetime then follows
         * that host's endTick.
         */
        public final Effect host;
        /**
         * -1 until an end event arrives, then the tick it arrived on.
         */
        int end = -1;
        /**
         * -1 until a resolve event arrives, then the tick it arrived on.
         */
        int resolve = -1;
        /**
         * Starts far in the past. Halving MIN_VALUE leaves room to subtract it from a tick count
         * without int overflow.
         */
        int lastSteady = Integer.MIN_VALUE / 2;
        boolean resumed;
        SoundInstance swell;
        Vec3 burnFrom;
        Vec3 arrival;
        boolean released;

        Effect(ChronoFxPayload p, int start, Effect host) {
            this.kind = p.kind();
            this.entityId = p.entityId();
            this.pos = p.pos();
            this.radius = p.radius();
            this.duration = p.duration();
            this.seed = p.seed();
            this.points = p.points();
            this.start = start;
            this.host = host;
        }

        /**
         * Adds the partial tick so ages interpolate smoothly between client ticks.
         */
        public float age(float partialTick) {
            return ChronoFxClient.now() - start + partialTick;
        }

        public int endTick() {
            // Cosmetic extras end with their host, not on their own
            // placeholder duration.
            if (host != null) return host.endTick();
            // After a resolve the effect lasts 15 more ticks; otherwise it lasts its own duration.
            // Example: start 100 and duration 200 give 300, but a resolve at 150 gives 165.
            int own = resolve >= 0 ? resolve + 15 : start + duration;
            // Time Stops and stasis locks get END_GRACE extra ticks, e.g. 165 becomes 205. Within
            // that window an end event can still cut them short.
            own += endsOnEvent(kind) ? END_GRACE : 0;
            // An end event can only shorten the effect. An end at 180 gives min(180, 205) = 180,
            // while an end at 250 still gives 205.
            return end >= 0 ? Math.min(end, own) : own;
        }

        /** Ticks since the resolve, capped at the end tick; negative before
         *  the effect resolves. */
        public float resolveAge(float partialTick) {
            if (resolve < 0) return -1f;
            // Example: with resolve at 150 and endTick 165, tick 170 yields 165 - 150 = 15, so the
            // value stops growing after the end.
            return Math.min(now() + partialTick, endTick()) - resolve;
        }

        public int endAge() {
            return endTick() - start;
        }

        public boolean ended() {
            return now() >= endTick();
        }

        /** Ticks since the end, negative while still running. */
        public float sinceEnd(float partialTick) {
            return now() - endTick() + partialTick;
        }

        public Vec3 burnFrom() {
            return burnFrom;
        }

        public Vec3 origin() {
            // The first path point is the starting place when points were sent; otherwise the
            // effect starts at pos.
            return points.isEmpty() ? pos : points.get(0);
        }

    }

    // The live effects.
    private static final Map<Long, Effect> EFFECTS = new LinkedHashMap<>();
    /**
     * Cap on non-impact effects. New ones are refused at the cap rather than evicting running
     * ones.
     */
    private static final int MAX_EFFECTS = 128;
    /**
     * Cap on impact decals. At the cap the oldest is evicted.
     */
    private static final int MAX_IMPACTS = 48;
    /**
     * Lifetime given to an impact that finds no host.
     */
    private static final int LONE_IMPACT_TICKS = 20;
    /**
     * Extra ticks past the scheduled end during which an end event for a Time Stop or stasis lock
     * can still arrive and end it.
     */
    private static final int END_GRACE = 40;

    /**
     * The level the current state belongs to. sync() compares it by identity.
     */
    private static ClientLevel storeLevel;
    /**
     * Counts only ticks with a loaded, unpaused level, so effect ages freeze while paused. It is
     * never reset by clear().
     */
    private static int ticks;
    /**
     * Next map key. It only grows, so keys stay unique across clears.
     */
    private static long keys;

    private ChronoFxClient() {}

    /**
     * Call once on the game bus. It hooks the tick, registers the helpers and hands
     * TimeStopAbility the fieldRunning query.
     */
    public static void register(final IEventBus gameBus) {
        gameBus.addListener(ChronoFxClient::onClientTick);
        ChronoSilence.register(gameBus);
        FilmBurnEnding.preloadLabKeys();
        ChronoStasis.preloadLabKeys();
        // Register the stasis prop renderer, and let the ability ask whether
        // the caster's Time Stop is still running.
        StasisPropRenderer.register(gameBus);
        TimeStopAbility.watchClientFields(ChronoFxClient::fieldRunning);
    }

    /** Whether a Time Stop is running for the caster. */
    public static boolean fieldRunning(int casterId) {
        // A Time Stop that has ended but is still fading in its tail counts as not running.
        for (Effect e : EFFECTS.values()) {
            if (e.kind == ChronoFxPayload.Kind.TIME_STOP && e.entityId == casterId
                    && !e.ended()) {
                return true;
            }
        }
        return false;
    }

    /** Client ticks since the level loaded. */
    public static int now() {
        return ticks;
    }

    /** The current tick's partial tick, in {@code [0, 1)}. */
    public static float partialTick() {
        Minecraft mc = Minecraft.getInstance();
        return mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
    }

    public static Collection<Effect> effects() {
        // A read-only view over the live map, not a copy. It changes as ticks add or remove
        // effects.
        return Collections.unmodifiableCollection(EFFECTS.values());
    }

    /** The live effects of {@code kind}. */
    public static List<Effect> effects(ChronoFxPayload.Kind kind) {
        // Unlike effects(), this returns a fresh list, which callers may keep.
        List<Effect> out = new ArrayList<>();
        for (Effect e : EFFECTS.values()) {
            if (e.kind == kind) out.add(e);
        }
        return out;
    }

    /** Impacts currently tied to the given host. */
    public static int impactsOf(Effect host) {
        int n = 0;
        for (Effect e : EFFECTS.values()) {
            // Matches the host by identity, so only impacts attached to that exact Effect are
            // counted.
            if (e.host == host) n++;
        }
        return n;
    }

    /** Ingest one server broadcast. */
    public static void accept(ChronoFxPayload p) {
        Minecraft mc = Minecraft.getInstance();
        // Broadcasts that arrive with no level loaded are dropped.
        if (mc.level == null) return;
        // Syncing before put() keeps the next tick's sync() from wiping an effect recorded for a
        // level it has not seen yet.
        sync(mc);
        switch (p.kind()) {
            case TIME_STOP -> {
                Effect e = put(p, null);
                // put() returns null when the field budget is full. Cues and the view update then
                // run only for a recorded effect.
                if (e != null) {
                    ChronoCues.started(mc.level, p);
                    ChronoView.tick(mc);
                }
            }
            case TIME_STOP_RESOLVE -> resolve(mc.level, p.entityId());
            case TIME_STOP_END -> end(ChronoFxPayload.Kind.TIME_STOP, p.entityId());
            case STASIS_LOCK -> {
                Effect e = put(p, null);
                if (e != null) ChronoStasis.locked(mc.level, e);
            }
            case STASIS_RELEASE -> {
                // Ends the caster's lock effect first so it enters its tail, then tells
                // ChronoStasis about the release.
                end(ChronoFxPayload.Kind.STASIS_LOCK, p.entityId());
                ChronoStasis.released(mc.level, p.entityId());
            }
            case FLICKER -> {
                // The put() result is ignored here, so the body still goes negative even when the
                // effect was refused.
                put(p, null);
                ChronoBodies.negative(p.entityId(), p.duration());
            }
            case REWIND -> {
                put(p, null);
                ChronoBodies.develop(p.entityId(), ChronoRewindLook.developTicks(), p.duration());
                // Only the rewound player gets the screen effect.
                if (mc.player != null && p.entityId() == mc.player.getId()) {
                    ChronoRewindScreen.rewound(p.duration());
                }
            }
            case HELD_IMPACT -> {
                // Tie the impact to a running field or stasis lock when one
                // holds it; otherwise it becomes a short lone decal.
                Effect host = hostFor(p);
                put(host != null ? p : withDuration(p, LONE_IMPACT_TICKS), host);
            }
            default -> {
            }
        }
    }

    /**
     * Time Stops win over stasis locks. Within each pass the oldest live match is returned.
     */
    private static Effect hostFor(ChronoFxPayload p) {
        Vec3 hit = p.pos();
        for (Effect e : EFFECTS.values()) {
            // Example: a field of radius 6 reaches 8 blocks, so an impact 7.5 blocks from its
            // centre (56.25 <= 64) attaches to it.
            double reach = e.radius + 2.0;
            if (e.kind == ChronoFxPayload.Kind.TIME_STOP && !e.ended()
                    && hit.distanceToSqr(e.pos) <= reach * reach) {
                return e;
            }
        }
        for (Effect e : EFFECTS.values()) {
            if (e.kind == ChronoFxPayload.Kind.STASIS_LOCK && !e.ended()
                    && e.entityId == p.entityId()) {
                return e;
            }
        }
        return null;
    }

    /**
     * Copies the payload with only the duration replaced.
     */
    private static ChronoFxPayload withDuration(ChronoFxPayload p, int duration) {
        return new ChronoFxPayload(p.kind(), p.entityId(), p.x(), p.y(), p.z(),
                p.radius(), duration, p.seed(), p.points());
    }

    /** Records {@code p} under {@code host}. Fields and impact decals use
     *  separate budgets so a stream of impacts cannot evict the fields. */
    private static Effect put(ChronoFxPayload p, Effect host) {
        boolean impact = p.kind() == ChronoFxPayload.Kind.HELD_IMPACT;
        Long oldestImpact = null;
        int same = 0;
        // Counts only effects in the same budget class as the new one. The first impact seen is
        // the oldest one.
        for (Map.Entry<Long, Effect> entry : EFFECTS.entrySet()) {
            if ((entry.getValue().kind == ChronoFxPayload.Kind.HELD_IMPACT) != impact) continue;
            if (impact && oldestImpact == null) oldestImpact = entry.getKey();
            same++;
        }
        // Impacts evict the oldest so the newest always shows, while fields are refused (null) so
        // a running field is never dropped.
        if (impact && same >= MAX_IMPACTS) {
            EFFECTS.remove(oldestImpact);
        } else if (!impact && same >= MAX_EFFECTS) {
            return null;
        }
        // The effect starts on the current tick.
        Effect e = new Effect(p, ticks, host);
        EFFECTS.put(keys++, e);
        return e;
    }

    /**
     * Stamps only the first end event, and skips effects already past their end. Every matching
     * effect for that entity is ended.
     */
    private static void end(ChronoFxPayload.Kind kind, int entityId) {
        for (Effect e : EFFECTS.values()) {
            if (e.kind == kind && e.entityId == entityId
                    && e.end < 0 && !e.ended()) {
                e.end = ticks;
            }
        }
    }

    /** Enter {@code RESOLVE} for the caster's running Time Stops. */
    private static void resolve(ClientLevel level, int casterId) {
        // Only running Time Stops that are not yet resolved or ended enter the resolve, each with
        // its own cue.
        for (Effect e : EFFECTS.values()) {
            if (e.kind == ChronoFxPayload.Kind.TIME_STOP && e.entityId == casterId
                    && e.resolve < 0 && e.end < 0 && !e.ended()) {
                e.resolve = ticks;
                ChronoCues.resolved(level, e);
            }
        }
    }

    private static boolean endsOnEvent(ChronoFxPayload.Kind kind) {
        return kind == ChronoFxPayload.Kind.TIME_STOP || kind == ChronoFxPayload.Kind.STASIS_LOCK;
    }

    /**
     * Ticks an effect stays in the map after endTick so its fade-out can still draw. Kinds not
     * listed get none.
     */
    private static int tail(Effect e) {
        return switch (e.kind) {
            case TIME_STOP -> FilmBurnEnding.tailTicks();
            case STASIS_LOCK -> ChronoStasis.tailTicks();
            case FLICKER -> ChronoFlicker.tailTicks(e);
            case REWIND -> ChronoRewindLook.tailTicks();
            case HELD_IMPACT -> HeldImpactLook.tailTicks();
            default -> 0;
        };
    }

    private static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // Runs before the null and pause checks, so a level change or unload is seen even when no
        // tick is counted.
        sync(mc);
        if (mc.level == null || mc.isPaused()) return;
        ticks++;
        ChronoCues.tick(mc.level);
        ChronoStasis.tick(mc.level);

        Iterator<Effect> it = EFFECTS.values().iterator();
        while (it.hasNext()) {
            Effect e = it.next();
            // Example: endTick 300 with a tail of 20 is removed on tick 321.
            if (ticks - e.endTick() > tail(e)) {
                it.remove();
                // The tail is over: drop the lock's stasis state.
                if (e.kind == ChronoFxPayload.Kind.STASIS_LOCK) {
                    // Lock state is kept until the tail finishes, not dropped at the release
                    // event.
                    ChronoStasis.forget(e);
                }
            }
        }
        // The helpers tick after pruning, so they never see an effect whose tail has run out.
        ChronoBodies.tick();
        ChronoFlicker.tick(mc.level);
        ChronoTimeStop.tick(mc.level, mc.player != null
                ? mc.player.getEyePosition() : Vec3.ZERO);
        ChronoView.tick(mc);
        ChronoScreen.tick(mc);
    }

    /** Reset with the world: effects keyed by entity ID are meaningless in
     *  a new level. */
    private static void sync(Minecraft mc) {
        // Unloading to no level also counts as a change and clears everything.
        if (mc.level != storeLevel) {
            storeLevel = mc.level;
            clear();
        }
    }

    /**
     * Clears the helpers' per-level state together with the effects. ticks and keys are left
     * running.
     */
    public static void clear() {
        EFFECTS.clear();
        ChronoStasis.clear();
        ChronoBodies.clear();
        ChronoView.clear();
        ChronoScreen.clear();
        ChronoRewindScreen.clear();
    }

}
