package com.fensaro.awakened.client.voidview;

import net.neoforged.bus.api.IEventBus;

/**
 * Client wiring for the void view: the sphere renderer. Windows are closed by their owner, VoidClient, which also
 * drops them all when the player leaves the world or changes level.
 */
public final class VoidViewClient {

    private VoidViewClient() {}

    public static void register(IEventBus gameBus) {
        VoidViewRenderer.register(gameBus);
    }
}
