/*
 * Adds DenseVisual.TYPE to the attachment type registry under the graviton_dense id when a
 * RegisterEvent fires; the class keeps no state.
 */
package com.fensaro.awakened.content.graviton;

import com.fensaro.awakened.core.AwId;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.neoforged.neoforge.registries.RegisterEvent;

/** Registers the {@link DenseVisual} entity attachment. */
@EventBusSubscriber(modid = "awakened")
public final class DenseAttachments {
    private DenseAttachments() {}

    @SubscribeEvent
    public static void onRegister(RegisterEvent event) {
        // register acts only when the event is for attachment types, and the supplier returns the
        // TYPE constant that DenseVisual.of and set use.
        event.register(NeoForgeRegistries.Keys.ATTACHMENT_TYPES,
                AwId.of("graviton_dense"), () -> DenseVisual.TYPE);
    }
}
