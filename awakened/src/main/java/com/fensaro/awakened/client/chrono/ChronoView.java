/*
 * Keeps three static slots, picked from the tracked time-stop effects, so render code can ask
 * which field governs the screen and which field's ending to draw. tick is the only writer apart
 * from clear. It scans ChronoFxClient's TIME_STOP effects, skipping ended ones. It takes the
 * player's own field by entity id and the surrounding field by distance, using a wider margin to
 * stay than to enter. released holds on to the last governing field after it ends, until
 * ChronoFxClient stops tracking it.
 */
package com.fensaro.awakened.client.chrono;

import com.fensaro.awakened.client.ClientFreeze;
import com.fensaro.awakened.client.render.NegativeLayers;
import com.fensaro.awakened.content.chronokinetic.ChronoHeld;
import com.fensaro.awakened.core.net.ChronoFxPayload;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

/**
 * Tracks which time-stop fields matter to the local player's view.
 *
 * <p>{@link #own()} is the running field centred on the player, {@link #around()} the running field
 * whose shell the player's eye is inside, and {@link #ending()} the field whose end should be drawn.
 * The slots are refreshed once per client tick by {@link #tick(Minecraft)}.
 */
public final class ChronoView {
    /** How far inside a shell's radius the eye must be before the field counts as around the player. */
    private static final double ENTER_MARGIN = 0.25;

    /** How far past a shell's radius the eye may drift before the field stops counting as around. */
    private static final double LEAVE_MARGIN = 1;

    /**
     * Reset to null at the start of every scan, so it never outlives a field that has ended or is
     * no longer listed.
     */
    private static ChronoFxClient.Effect own;
    /**
     * Not reset before the scan: its previous value is what lets the loop recognise the current
     * field and give it the looser leave margin.
     */
    private static ChronoFxClient.Effect around;
    /** The last governing field that ended, kept while it is still among the tracked effects. */
    private static ChronoFxClient.Effect released;

    private ChronoView() {}

    /** A running field whose entity is the local player. */
    public static ChronoFxClient.Effect own() {
        return own;
    }

    /** A running field whose shell the player's eye is inside. */
    public static ChronoFxClient.Effect around() {
        return around;
    }

    /** The field that governs what is on screen: the player's own field outranks the one around them. */
    public static ChronoFxClient.Effect governing() {
        return own != null ? own : around;
    }

    /**
     * The field whose end should be drawn. While a field governs, it is returned only if its
     * {@link ChronoFxClient.Effect#resolveAge} is non-negative; otherwise the released field is returned.
     */
    public static ChronoFxClient.Effect ending() {
        ChronoFxClient.Effect field = governing();
        // While a field governs, released is ignored; a governing field whose resolveAge is
        // negative yields null, not the released field.
        if (field != null) return field.resolveAge(0) >= 0 ? field : null;
        return released;
    }

    /** The client is frozen and the local player is held by a time stop. */
    public static boolean frozen() {
        var mc = Minecraft.getInstance();
        return ClientFreeze.isFrozen() && mc.player != null && ChronoHeld.isHeld(mc.player);
    }

    /** The player has turned on the "hide lightning flashes" option. */
    public static boolean calm() {
        return Minecraft.getInstance().options.hideLightningFlash().get();
    }

    /** Negative layers are skipped when the player asks for calm visuals or they are unavailable. */
    public static boolean noNegative() {
        return calm() || !NegativeLayers.available();
    }

    /** Refreshes the slots; clears them all when there is no player. */
    static void tick(Minecraft mc) {
        if (mc.player == null) {
            clear();
            return;
        }
        int self = mc.player.getId();
        var eye = mc.player.getEyePosition();
        // Remember the governing field once it ends, and forget it once it is no longer tracked.
        var was = governing();
        // governing() is read before own and around are recomputed, so was is last tick's
        // governing field.
        if (was != null && was.ended()) released = was;
        // Checked against all tracked effects of every kind; once the field drops out, ending()
        // returns null.
        if (released != null && !ChronoFxClient.effects().contains(released)) released = null;
        own = null;
        ChronoFxClient.Effect stay = null;
        ChronoFxClient.Effect enter = null;

        for (var e : ChronoFxClient.effects(ChronoFxPayload.Kind.TIME_STOP)) {
            if (e.ended()) continue;

            // When several fields belong to the player, the first in iteration order wins.
            if (e.entityId == self && own == null) own = e;

            // Distance from the eye to the field centre. With radius 10, a new field is adopted
            // below 9.75 and kept below 11; in between, only the field already around stays.
            double d = Math.sqrt(eye.distanceToSqr(e.pos));
            // The current field keeps its slot within the looser leave margin; a new one needs the
            // stricter enter margin.
            if (e == around) {
                // If the current field has ended or is no longer listed, stay remains null and the
                // slot falls to enter.
                if (d < e.radius + LEAVE_MARGIN) stay = e;
            } else if (enter == null && d < e.radius - ENTER_MARGIN) {
                enter = e;
            }
        }
        // The field kept from last tick outranks a newly entered one; among new ones, the first
        // qualifying field is taken.
        around = stay != null ? stay : enter;
    }

    /**
     * Also drops released, so ending() returns null until a new field governs.
     */
    static void clear() {
        own = null;
        around = null;
        released = null;
    }
}
