/*
 * Tracks stasis-lock effects on the client and hands them to the selected StasisStyle. locked
 * stores the newest effect per entity and casts the style. tick runs each client tick: it picks a
 * leader, releases ended effects once each, and ticks the style for every effect. released handles
 * a free signal for one entity. frame builds the renderer's prop for an entity from LATEST.
 * forget, called when an effect goes away, points LATEST at an older stasis effect for that
 * entity, or removes the entry.
 */
package com.fensaro.awakened.client.chrono;

import com.fensaro.awakened.client.chrono.stasis.StasisCue;
import com.fensaro.awakened.client.chrono.stasis.StasisProp;
import com.fensaro.awakened.client.chrono.stasis.StasisStyle;
import com.fensaro.awakened.client.chrono.stasis.StasisStyles;
import com.fensaro.awakened.core.Lab;
import com.fensaro.awakened.core.net.ChronoFxPayload;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/** The effect registry for the body-held-still state, the body dressed by the selected stasis style. */
public final class ChronoStasis {
    /**
     * Length in ticks of the body flicker, which is also used for the lock's negative frames.
     */
    static final Lab.Value FLICKER = Lab.CLIENT.def("chrono.stasis.flicker_ticks", 5.0, 1.0, 20.0, 1.0);

    private ChronoStasis() {}

    /** Registers up front so the lab list covers the style's keys. */
    static void preloadLabKeys() {
        StasisStyles.look();
    }

    /** The latest stasis effect per entity id. */
    private static final Int2ObjectMap<ChronoFxClient.Effect> LATEST = new Int2ObjectOpenHashMap<>();

    /** Ticks kept past the lock: the longer of the style's release and the flicker. */
    static int tailTicks() {
        return Math.max(StasisStyles.look().releaseTicks(), FLICKER.getI());
    }

    /** The lock packet arrived: the body locks now. */
    static void locked(final ClientLevel level, final ChronoFxClient.Effect e) {
        // A new lock replaces any earlier entry for the entity, so frame shows the newest one.
        LATEST.put(e.entityId, e);
        ChronoBodies.negative(e.entityId, e.duration, FLICKER.getI());
        StasisStyles.look().cast(cue(level, e, false));
    }

    /** The body frees this tick: releases every ended effect on it, or just flickers when none is pending. */
    static void released(final ClientLevel level, final int entityId) {
        boolean any = false;
        for (final ChronoFxClient.Effect e : ChronoFxClient.effects(ChronoFxPayload.Kind.STASIS_LOCK)) {
            // The released flag makes each release happen once. Both tick and released can reach
            // the same effect, and the flag blocks a second release cue.
            if (e.entityId == entityId && e.ended() && !e.released) {
                release(level, e);
                any = true;
            }
        }
        // If no matching ended effect was pending, the body still flickers.
        if (!any) {
            ChronoBodies.flicker(entityId, FLICKER.getI());
        }
    }

    private static void release(final ClientLevel level, final ChronoFxClient.Effect e) {
        e.released = true;
        ChronoBodies.flicker(e.entityId, FLICKER.getI());
        StasisStyles.look().release(cue(level, e, false));
    }

    static void tick(final ClientLevel level) {
        // StasisCue.newTick runs before the empty check, so it is called every tick, even with no
        // stasis.
        StasisCue.newTick();
        final List<ChronoFxClient.Effect> all = ChronoFxClient.effects(ChronoFxPayload.Kind.STASIS_LOCK);
        if (all.isEmpty()) {
            return;
        }
        ChronoFxClient.Effect leader = null;
        for (final ChronoFxClient.Effect e : all) {
            // The leader is the unended effect with the fewest ticks left, and ties keep the
            // earlier one. Example at now 115: start 100 with duration 40 leaves 25, and start 110
            // with duration 20 leaves 15, so the second leads. If every effect has ended, none
            // leads.
            if (!e.ended() && (leader == null || left(e) < left(leader))) {
                leader = e;
            }
        }
        final StasisStyle look = StasisStyles.look();
        for (final ChronoFxClient.Effect e : all) {
            // Releasing here covers effects whose end passes without a released call.
            if (e.ended() && !e.released) {
                release(level, e);
            }
            // Ended effects are still ticked, so the style keeps receiving cues for them.
            look.tick(cue(level, e, leader == e));
        }
    }

    private static int left(final ChronoFxClient.Effect e) {
        // The value turns negative once the end has passed.
        return e.start + e.duration - ChronoFxClient.now();
    }

    private static StasisCue cue(final ClientLevel level, final ChronoFxClient.Effect e, final boolean leads) {
        // The entity is null when it is not loaded in this level, and StasisCue receives it as is.
        return new StasisCue(level, e, leads, level.getEntity(e.entityId));
    }

    /** The stasis look for this entity this frame; null when it shows none. */
    public static StasisProp frame(final Entity entity) {
        final ChronoFxClient.Effect e = shown(entity);
        if (e == null) {
            return null;
        }
        final float partialTick = ChronoFxClient.partialTick();
        // Living bodies use the partial-tick-interpolated body yaw. Other entities use their
        // current yaw.
        final float yaw = entity instanceof LivingEntity living
                ? Mth.rotLerp(partialTick, living.yBodyRotO, living.yBodyRot)
                : entity.getYRot();
        return new StasisProp(
                entity.getBbWidth(), entity.getBbHeight(), yaw,
                e.age(partialTick), e.duration, e.ended() ? e.sinceEnd(partialTick) : -1F);
    }

    private static ChronoFxClient.Effect shown(final Entity entity) {
        final ChronoFxClient.Effect e = latest(entity.getId());
        // Nothing is shown on the viewer's own body in first person.
        return e != null && !ChronoDials.ownFirstPerson(Minecraft.getInstance(), entity) ? e : null;
    }

    private static ChronoFxClient.Effect latest(final int entityId) {
        return LATEST.isEmpty() ? null : LATEST.get(entityId);
    }

    static void forget(final ChronoFxClient.Effect e) {
        // Only the effect currently shown needs replacing. Otherwise LATEST already holds another
        // effect.
        if (LATEST.get(e.entityId) != e) {
            return;
        }
        ChronoFxClient.Effect older = null;
        for (final ChronoFxClient.Effect o : ChronoFxClient.effects()) {
            // The last match in effects() order wins and becomes the one shown.
            if (o != e && o.kind == ChronoFxPayload.Kind.STASIS_LOCK && o.entityId == e.entityId) {
                older = o;
            }
        }
        if (older != null) {
            LATEST.put(e.entityId, older);
        } else {
            LATEST.remove(e.entityId);
        }
    }

    static void clear() {
        LATEST.clear();
    }
}
