/*
 * Holds one client-side boolean for the local player, written through set and read through
 * drifting; a NeoForge logging-out listener resets it so it does not carry into the next
 * connection.
 */
package com.fensaro.awakened.client;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;

/**
 * The local Reaper drift flag. Set externally; reset when logging out.
 */
@EventBusSubscriber(modid = "awakened", value = Dist.CLIENT)
public final class ReaperDriftState {

    private ReaperDriftState() {}

    /**
     * Starts false and, being static, survives level changes until logout.
     */
    private static boolean drifting;

    public static void set(boolean on) { drifting = on; }

    public static boolean drifting() { return drifting; }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        drifting = false;
    }
}
