/*
 * On server shutdown, hands off to EventHorizonField.releaseAll; nothing is stored here.
 */
package com.fensaro.awakened.content.graviton;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

/** Server-stopping cleanup: releases every active event horizon field. */
@EventBusSubscriber(modid = "awakened")
public final class EventHorizonEvents {
    private EventHorizonEvents() {}

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // A static call, so no ability instance or player is needed.
        EventHorizonField.releaseAll();
    }
}
