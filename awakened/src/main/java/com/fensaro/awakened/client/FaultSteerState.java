package com.fensaro.awakened.client;

import net.minecraft.client.Minecraft;

/**
 * Client-side fault-steering flag. A live flag lapses on its own after a safety
 * timeout unless it is set again.
 */
public final class FaultSteerState {

    /** Game ticks after which a live flag lapses. */
    private static final long SAFETY_TICKS = 40;

    private static boolean live;
    private static long expiresAt;

    private FaultSteerState() {
    }

    public static void set(boolean isLive) {
        live = isLive;
        // Set at tick 1000, the flag stays live through tick 1040 and reads false from tick 1041.
        expiresAt = isLive ? gameTime() + SAFETY_TICKS : 0L;
    }

    /** True while the flag is set and not yet timed out. */
    public static boolean live() {
        if (live && gameTime() > expiresAt) live = false;
        return live;
    }

    private static long gameTime() {
        Minecraft mc = Minecraft.getInstance();
        return mc.level != null ? mc.level.getGameTime() : 0L;
    }
}
