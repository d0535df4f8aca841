package com.fensaro.awakened.client;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Client-only tick hook for the exo jet's input. It currently does nothing.
 */
@EventBusSubscriber(modid = "awakened", value = Dist.CLIENT)
public final class ExoJetInput {

    /**
     * Holds only static event handlers and is never instantiated.
     */
    private ExoJetInput() {
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {}
}
