/*
 * Registers client-only setup on the mod bus. The void anchor entity type gets a renderer that
 * draws nothing, so the anchor's visuals come from elsewhere. VoidLetterbox is added as a GUI
 * layer under VoidIntro.LAYER, above all other layers.
 */
package com.fensaro.awakened.client.limitless.domain;

import com.fensaro.awakened.content.AwakenedEntities;

import net.minecraft.client.renderer.entity.NoopRenderer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;

/** Client-side domain wiring: the anchor renderer and the intro overlay layer. */
@EventBusSubscriber(modid = "awakened", value = Dist.CLIENT)
public final class VoidClientSetup {

    private VoidClientSetup() {}

    /** The anchor itself draws nothing. */
    @SubscribeEvent
    public static void onRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // NoopRenderer::new is passed as the factory, so the renderer is created by the game's
        // renderer setup.
        event.registerEntityRenderer(AwakenedEntities.LIMITLESS_VOID_ANCHOR.get(), NoopRenderer::new);
    }

    /** The opening letterbox, registered above all other layers. */
    @SubscribeEvent
    public static void onGuiLayers(RegisterGuiLayersEvent event) {
        event.registerAboveAll(VoidIntro.LAYER, new VoidLetterbox());
    }
}
