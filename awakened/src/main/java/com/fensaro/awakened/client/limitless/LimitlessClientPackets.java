/*
 * Registers the client-side receiver for InfinityStopPayload. The handler passes each payload to
 * InfinityStops.accept through context.enqueueWork, so the stop queue is only touched on the main
 * thread, where the tick and the render also read it.
 */
package com.fensaro.awakened.client.limitless;

import com.fensaro.awakened.content.limitless.InfinityStopPayload;

import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Limitless's client packet receivers. Each handler defers its work to the main thread.
 */
public final class LimitlessClientPackets {
    private LimitlessClientPackets() { }

    public static void register(PayloadRegistrar registrar) {
        registrar.playToClient(InfinityStopPayload.TYPE, InfinityStopPayload.STREAM_CODEC,
                (InfinityStopPayload payload, IPayloadContext context) -> context.enqueueWork(() -> InfinityStops.accept(payload)));
    }
}
