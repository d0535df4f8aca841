package com.fensaro.awakened.content.kineticcharger;

import com.fensaro.awakened.core.PowerService;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;

/**
 * Stockpile: stand sneaking and still on the ground, not busy and not riding, and
 * after {@link #START_TICKS} a stomp lands every {@link #STOMP_EVERY} ticks, banking
 * {@link #PER_STOMP} charge each. Any horizontal motion, leaving the ground or letting
 * go of sneak ends the stance.
 */
final class Stockpile {

    /** Stance ticks before the first stomp lands. */
    private static final int START_TICKS = 20;
    /** Ticks between stomps. */
    private static final int STOMP_EVERY = 10;
    /** Charge banked per stomp. */
    private static final float PER_STOMP = 2.0f;
    /** Horizontal speed that breaks the stance. */
    private static final double STILL_EPS = 0.01;
    private static final int LOOP_LEAD_TICKS = 10;
    /** Stance ticks before the start cue plays; shorter stances end without the stop cue. */
    private static final int LIT_AT = 10;

    /** uuid -> {stanceTicks, stompsLanded} */
    private static final Map<UUID, int[]> STANCES = new ConcurrentHashMap<>();

    private Stockpile() {}

    static void tick(ServerPlayer player, boolean busy) {
        if (busy || !player.isShiftKeyDown() || !player.onGround()
                || player.isPassenger()
                || player.getKnownMovement().horizontalDistance() > STILL_EPS) {
            // The stance is removed before end runs; a player with no stance gets null and no cue.
            end(player, STANCES.remove(player.getUUID()));
            return;
        }
        int[] stance = STANCES.computeIfAbsent(player.getUUID(), id -> new int[]{0, 0});
        // The first qualifying tick counts as 1.
        stance[0]++;

        // The start cue fires exactly once, on the 10th stance tick.
        if (stance[0] == LIT_AT) KineticFx.stockpileStart(player);

        // Stomps land on stance ticks 20, 30, 40 and so on: the first after 1 second, then one
        // every half second.
        if (stance[0] >= START_TICKS && (stance[0] - START_TICKS) % STOMP_EVERY == 0) {
            stance[1]++;
            KineticBank.bank(player, PowerService.data(player), PER_STOMP);
            KineticFx.stomp(player, stance[1]);
        }
    }

    /** Drops the player's stance, playing the stop cue if it had started. */
    static void forget(ServerPlayer player) {
        if (player != null) end(player, STANCES.remove(player.getUUID()));
    }

    /** Stance over: sound the stop, but only if the start cue had played (a sub-LIT_AT
     *  tap has nothing to stop). */
    private static void end(ServerPlayer player, int[] stance) {
        // Below 10 ticks the start cue never played, so the stop cue is skipped as well.
        if (stance == null || stance[0] < LIT_AT) return;
        KineticFx.stockpileEnd(player);
    }
}
