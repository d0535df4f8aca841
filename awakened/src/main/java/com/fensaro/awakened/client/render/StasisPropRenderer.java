/*
 * Hooks the post-render event of every living entity to draw a stasis prop over it. Each event
 * asks ChronoStasis for the entity's prop. It wraps the event's pose stack, node collector and
 * packed light in a PropCanvas whose block sink submits vanilla blocks. It then hands
 * the prop and canvas to the current style. Nothing is stored between events.
 */
package com.fensaro.awakened.client.render;

import com.fensaro.awakened.client.chrono.stasis.PropCanvas;
import com.fensaro.awakened.client.chrono.stasis.StasisProp;
import com.fensaro.awakened.client.chrono.stasis.StasisStyles;
import com.fensaro.awakened.core.AwId;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.context.ContextKey;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.RenderLivingEvent;

/** After each living entity renders, asks {@link ChronoStasis#frame} for a
 *  stasis prop for it and, if there is one, draws it with the current
 *  {@link StasisStyles} look, using the entity's pose and packed light.
 *  Blocks are drawn through the vanilla block renderer. */
public final class StasisPropRenderer {

    /** The entity's prop this frame, put on its render state by a modifier (render states carry no entity). */
    public static final ContextKey<StasisProp> PROP = new ContextKey<>(AwId.of("stasis_prop"));

    private StasisPropRenderer() {}

    /**
     * Needs the game event bus, where RenderLivingEvent is posted; no prop is drawn until this is
     * called.
     */
    public static void register(final IEventBus gameBus) {
        gameBus.addListener(StasisPropRenderer::onRenderPost);
    }

    private static void onRenderPost(final RenderLivingEvent.Post<?, ?, ?> event) {
        final LivingEntityRenderState state = event.getRenderState();
        // Invisible entities get no prop.
        if (state.isInvisible) return; // respect invisibility
        final StasisProp prop = state.getRenderData(PROP);
        if (prop == null) return; // no prop for this entity
        final SubmitNodeCollector collector = event.getSubmitNodeCollector();
        // The prop drawers emit blocks through this canvas, which submits
        // each one as a single vanilla block at the entity's light.
        final PropCanvas canvas = new PropCanvas(event.getPoseStack(),
                (pose, block, light) -> collector.submitBlock(pose, block, light,
                        OverlayTexture.NO_OVERLAY, 0),
                state.lightCoords);
        // The style is looked up on every event, so a style change takes effect from the next
        // entity drawn.
        StasisStyles.look().draw(prop, canvas);
    }
}
