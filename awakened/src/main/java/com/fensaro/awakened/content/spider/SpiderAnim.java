package com.fensaro.awakened.content.spider;

import com.fensaro.awakened.core.PowerService;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;

/**
 * Alternates the web-throw animation between hands: a throw within
 * {@code RESET_TICKS} of the previous one switches sides, otherwise the
 * sequence starts again on the right.
 */
public final class SpiderAnim {

    private SpiderAnim() {}

    private static final Map<UUID, Boolean> nextLeft = new ConcurrentHashMap<>();
    private static final Map<UUID, Long> lastThrow = new ConcurrentHashMap<>();
    private static final long RESET_TICKS = 40;

    /** Plays the next throw animation and returns whether it was the left-hand one. */
    public static boolean playThrow(ServerPlayer player) {
        UUID id = player.getUUID();
        long now = player.level().getGameTime();
        Long last = lastThrow.get(id);
        // Left only when the previous throw was within 40 ticks and flagged the left hand next.
        // Throws at ticks 0, 30 and 60 go right, left, right; a throw at 101 after 60 starts again
        // on the right.
        boolean left = last != null && now - last <= RESET_TICKS && Boolean.TRUE.equals(nextLeft.get(id));
        nextLeft.put(id, !left);
        lastThrow.put(id, now);
        PowerService.playAnimation(player, left ? "web_shot_left" : "web_shot");
        return left;
    }

    /**
     * After clearing, the next throw starts on the right.
     */
    public static void clear(ServerPlayer player) {
        nextLeft.remove(player.getUUID());
        lastThrow.remove(player.getUUID());
    }
}
