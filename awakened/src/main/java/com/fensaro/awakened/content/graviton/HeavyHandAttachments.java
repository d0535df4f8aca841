/*
 * Listens for registration events; RegisterEvent fires once per registry, and these register calls
 * take effect only when the event is for the attachment-type registry, binding the hand and body
 * visual types to their mod-scoped ids.
 */
package com.fensaro.awakened.content.graviton;

import com.fensaro.awakened.core.AwId;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.neoforged.neoforge.registries.RegisterEvent;

/** Registers the Heavy Hand's two attachment types. */
@EventBusSubscriber(modid = "awakened")
public final class HeavyHandAttachments {

    private HeavyHandAttachments() {
    }

    @SubscribeEvent
    public static void onRegister(RegisterEvent event) {
        // Each supplier hands back the visual class's static TYPE, so the registered entry is that
        // very object.
        event.register(NeoForgeRegistries.Keys.ATTACHMENT_TYPES, AwId.of("graviton_heavy_hand"),
                () -> HeavyHandVisual.TYPE);
        event.register(NeoForgeRegistries.Keys.ATTACHMENT_TYPES, AwId.of("graviton_heavy_hand_body"),
                () -> HeavyHandBodyVisual.TYPE);
    }
}
