package com.fensaro.awakened.client;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Client tick hook for relaying movement keys; it currently does nothing.
 */
@EventBusSubscriber(modid = "awakened", value = Dist.CLIENT)
public final class MoveKeysRelay {
    private MoveKeysRelay() {}

    /**
     * Registered for the client through the annotation. The handler runs every tick and does
     * nothing.
     */
    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        // Intentionally empty.
    }
}
