/*
 * Registers the GravityWellVisual attachment type under the mod's graviton_gravity_well id. The
 * event fires for each registry, and the type is added only when the attachment types registry is
 * being filled.
 */
package com.fensaro.awakened.content.graviton;

import com.fensaro.awakened.core.AwId;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.neoforged.neoforge.registries.RegisterEvent;

@EventBusSubscriber(modid = "awakened")
public final class GravityWellAttachments {
    private GravityWellAttachments() {
    }

    @SubscribeEvent
    public static void onRegister(RegisterEvent event) {
        event.register(NeoForgeRegistries.Keys.ATTACHMENT_TYPES, AwId.of("graviton_gravity_well"),
                () -> GravityWellVisual.TYPE);
    }
}
