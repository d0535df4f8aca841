/*
 * Hooks the post-render event of every living entity to draw a stasis prop over it. Each event
 * asks ChronoStasis for the entity's prop. It wraps the event's pose stack, buffer source and
 * packed light in a PropCanvas whose block sink calls the vanilla block renderer. It then hands
 * the prop and canvas to the current style. Nothing is stored between events.
 */
package com.fensaro.awakened.client.render;

import com.fensaro.awakened.client.chrono.ChronoStasis;
import com.fensaro.awakened.client.chrono.stasis.PropCanvas;
import com.fensaro.awakened.client.chrono.stasis.StasisProp;
import com.fensaro.awakened.client.chrono.stasis.StasisStyles;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.RenderLivingEvent;

/** After each living entity renders, asks {@link ChronoStasis#frame} for a
 *  stasis prop for it and, if there is one, draws it with the current
 *  {@link StasisStyles} look, using the entity's pose and packed light.
 *  Blocks are drawn through the vanilla block renderer. */
public final class StasisPropRenderer {

    private StasisPropRenderer() {}

    /**
     * Needs the game event bus, where RenderLivingEvent is posted; no prop is drawn until this is
     * called.
     */
    public static void register(final IEventBus gameBus) {
        gameBus.addListener(StasisPropRenderer::onRenderPost);
    }

    private static void onRenderPost(final RenderLivingEvent.Post<?, ?> event) {
        final LivingEntity entity = event.getEntity();
        // Invisible entities get no prop.
        if (entity.isInvisible()) return; // respect invisibility
        final StasisProp prop = ChronoStasis.frame(entity);
        if (prop == null) return; // no prop for this entity
        final MultiBufferSource buffers = event.getMultiBufferSource();
        final var blocks = Minecraft.getInstance().getBlockRenderer();
        // The prop drawers emit blocks through this canvas, which renders
        // each one as a single vanilla block at the entity's light.
        final PropCanvas canvas = new PropCanvas(event.getPoseStack(),
                (pose, block, light) -> blocks.renderSingleBlock(block, pose, buffers, light,
                        OverlayTexture.NO_OVERLAY),
                event.getPackedLight());
        // The style is looked up on every event, so a style change takes effect from the next
        // entity drawn.
        StasisStyles.look().draw(prop, canvas);
    }
}
