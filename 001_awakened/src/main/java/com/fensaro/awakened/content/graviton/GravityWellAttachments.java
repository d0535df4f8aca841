/*
 * Registers GravityWellVisual.TYPE under the id graviton_gravity_well when the mod-bus
 * RegisterEvent fires; the supplier returns the static TYPE already built, so this class only
 * links it to the registry.
 */
package com.fensaro.awakened.content.graviton;

import com.fensaro.awakened.core.AwId;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.neoforged.neoforge.registries.RegisterEvent;

/** Registers the Gravity Well visual attachment type on the mod bus. */
@EventBusSubscriber(modid = "awakened", bus = EventBusSubscriber.Bus.MOD)
public final class GravityWellAttachments {

    /**
     * Holds only the static listener and is never instantiated.
     */
    private GravityWellAttachments() {
    }

    @SubscribeEvent
    public static void onRegister(RegisterEvent event) {
        // RegisterEvent fires once per registry; register with a key acts only during the
        // attachment type pass.
        event.register(NeoForgeRegistries.Keys.ATTACHMENT_TYPES,
                AwId.of("graviton_gravity_well"),
                () -> GravityWellVisual.TYPE);
    }
}
