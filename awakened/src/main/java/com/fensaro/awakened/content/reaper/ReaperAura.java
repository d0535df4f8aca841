/*
 * Runs the Reaper's aura upkeep from two vars stored in PowerData: the current showing and the
 * remembered non-zero showing. toggle and setShown change those vars for players whose power is
 * reaper, then sync power data and broadcast at once. tick is called per player and drains stamina
 * while the aura is partly hidden, forces full showing when stamina is spent, draws the aura and
 * re-broadcasts every 8 ticks. SELF_HIDDEN is a shared UUID set that only the draw call reads.
 */
package com.fensaro.awakened.content.reaper;

import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.data.PowerData;
import com.fensaro.awakened.core.net.ReaperAuraPayload;
import com.fensaro.awakened.core.stamina.StaminaSystem;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The Reaper's aura visibility toggle + stamina drain. The aura can be shown at any brightness in [0,1], stored in the
 * var {@code reaper_aura_shown} (default fully shown). Anything below full showing burns stamina in proportion to how
 * much is hidden; when stamina runs out the aura is forced back to fully shown. The soul tier and the showing are
 * broadcast to the player and everyone tracking them ({@link ReaperAuraPayload}).
 *
 * <p>{@link #setSelfHidden} flags players whose aura effect is rendered as self-hidden; a flagged Reaper still drains
 * as usual.
 */
public final class ReaperAura {
    private ReaperAura() {}

    private static final String K_SHOWN = "reaper_aura_shown";
    /** The last non-zero showing — {@link #toggle} restores THIS, so a dim aura comes back as it was set. */
    private static final String K_PREF = "reaper_aura_pref";
    private static final float MIN_SHOWN = 0.0f;
    private static final float MAX_SHOWN = 1.0f;
    /** Re-broadcast the tier and showing this often (~0.4s). */
    private static final int BROADCAST_INTERVAL = 8;
    /** Base stamina-per-second burned with the aura fully hidden (scaled by the hidden fraction and soul tier). */
    private static final float DRAIN_PER_SEC = 0.2f;
    /** Re-sync a draining aura this often. */
    private static final int DRAIN_SYNC_TICKS = 3;

    /** Players whose aura is flagged as self-hidden for the aura effect. */
    private static final Set<UUID> SELF_HIDDEN = ConcurrentHashMap.newKeySet();

    /**
     * Entries are keyed by UUID and are removed only by a call with hide set to false.
     */
    public static void setSelfHidden(ServerPlayer player, boolean hide) {
        if (hide) SELF_HIDDEN.add(player.getUUID());
        else SELF_HIDDEN.remove(player.getUUID());
    }

    /** How brightly this player's aura is shown, 0..1 (default 1). */
    public static float shown(PowerData data) {
        // Clamping on read keeps any stored out-of-range value inside 0..1.
        return Mth.clamp(data.var(K_SHOWN, 1f), MIN_SHOWN, MAX_SHOWN);
    }

    /** The remembered non-zero showing (default fully bright) — where a re-enabled aura returns to. */
    private static float pref(PowerData data) {
        return Mth.clamp(data.var(K_PREF, 1f), MIN_SHOWN, MAX_SHOWN);
    }

    /** One-step show/hide: off ⇄ back to the last non-zero showing. Only for Reapers. */
    public static void toggle(ServerPlayer player) {
        if (player == null || !"reaper".equals(PowerService.data(player).powerId())) return;
        PowerData data = PowerService.data(player);
        // Any showing above 0.001 counts as on and turns off. Otherwise the aura returns to pref,
        // which is 1 if setShown never stored a value.
        float next = shown(data) > 0.001f ? 0f : pref(data);
        data.setVar(K_SHOWN, next);
        PowerService.sync(player);
        broadcast(player);
    }

    /** Set how brightly this Reaper's aura is shown, 0..1. Lower showings burn more stamina. Syncs and broadcasts
     *  immediately. */
    public static void setShown(ServerPlayer player, float pct) {
        if (player == null || !"reaper".equals(PowerService.data(player).powerId())) return;
        PowerData data = PowerService.data(player);
        float clamped = Mth.clamp(pct, MIN_SHOWN, MAX_SHOWN);
        data.setVar(K_SHOWN, clamped);
        if (clamped > 0.001f) data.setVar(K_PREF, clamped); // only non-zero showings become the toggle's memory
        PowerService.sync(player);
        broadcast(player);
    }

    /** Push the current tier + showing to the wearer's own client and everyone tracking them. */
    private static void broadcast(ServerPlayer player) {
        long souls = ReaperAttachments.souls(player).souls();
        // The tier is the milestone index of the current soul count, recomputed on every
        // broadcast.
        int tier = ReaperScaling.milestoneIndex(souls);
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player,
                new ReaperAuraPayload(player.getId(), tier, shown(PowerService.data(player))));
    }

    /** Per-tick upkeep: drain stamina in proportion to the hidden fraction, draw the aura, broadcast on an interval. */
    public static void tick(ServerPlayer player, PowerData data) {
        long souls = ReaperAttachments.souls(player).souls();
        float shown = shown(data);

        // A fully shown aura skips the drain entirely; the 0.999 threshold absorbs float error.
        if (shown < 0.999f) {
            long gameTime = player.level().getGameTime();
            // Example: a showing of 0.25 hides 0.75, so 0.2 × 0.75 = 0.15 stamina per second
            // before the soul multiplier. That is 0.0075 per tick, which then goes through
            // effectiveCost under this class name.
            float perTick = StaminaSystem.effectiveCost(
                    DRAIN_PER_SEC * (1f - shown) * ReaperScaling.staminaMult(souls) / 20f,
                    ReaperAura.class.getSimpleName());
            float remaining = StaminaSystem.drainSustained(data, gameTime, perTick);
            // The perTick check keeps a zero-cost drain from forcing the aura visible. pref is
            // left untouched, so toggling off and on again later still restores the earlier
            // setting.
            if (remaining <= 0f && perTick > 0f) {
                data.setVar(K_SHOWN, 1f); // out of stamina: the aura is forced fully visible
                shown = 1f;
                PowerService.sync(player);
                broadcast(player);
            } else if (player.tickCount % DRAIN_SYNC_TICKS == 0) {
                PowerService.sync(player);
            }
        }

        int tier = ReaperScaling.milestoneIndex(souls);
        ReaperFx.aura(player.level(), player, tier, shown, SELF_HIDDEN.contains(player.getUUID()));
        // This uses the possibly forced value of shown, so a reveal forced earlier in this tick is
        // what goes out on the interval.
        if (player.tickCount % BROADCAST_INTERVAL == 0) {
            PacketDistributor.sendToPlayersTrackingEntityAndSelf(player,
                    new ReaperAuraPayload(player.getId(), tier, shown));
        }
    }
}
