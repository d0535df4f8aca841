/*
 * Registers the limitless payloads under VERSION when the mod bus fires payload registration. On a
 * client, registration is handed to LimitlessClientPackets; otherwise InfinityStopPayload is
 * registered as server-to-client through AwakenedNetworking.
 */
package com.fensaro.awakened.content.limitless;

import com.fensaro.awakened.client.limitless.LimitlessClientPackets;
import com.fensaro.awakened.core.net.AwakenedNetworking;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

@EventBusSubscriber(modid = "awakened")
public final class LimitlessNetworking {

    private static final String VERSION = "limitless-1";

    private LimitlessNetworking() {
    }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar registrar = event.registrar(VERSION);
        // FMLEnvironment.getDist() is the physical side, so a client running its own integrated server
        // also takes this branch.
        if (FMLEnvironment.getDist() == Dist.CLIENT) {
            LimitlessClientPackets.register(registrar);
        } else {
            AwakenedNetworking.serverToClient(registrar, InfinityStopPayload.TYPE, InfinityStopPayload.STREAM_CODEC);
        }
    }
}
