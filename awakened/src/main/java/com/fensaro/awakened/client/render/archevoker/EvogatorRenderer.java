/*
 * Renders the Evogator with one texture and a 0.7-block shadow. The base mob renderer fills the
 * shared state, and this renderer adds the bite progress, which EvogatorModel turns into the jaw's
 * gape.
 */
package com.fensaro.awakened.client.render.archevoker;

import com.fensaro.awakened.content.entity.archevoker.EvogatorEntity;
import com.fensaro.awakened.core.AwId;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.Identifier;

/** Draws the Evogator with one fixed texture; adds the bite's swing to the mob state. */
public class EvogatorRenderer extends MobRenderer<EvogatorEntity, EvogatorModel.State, EvogatorModel> {
    private static final Identifier TEXTURE = AwId.of("textures/entity/evogator.png");

    public EvogatorRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new EvogatorModel(ctx.bakeLayer(EvogatorModel.LAYER)), 0.7F);
    }

    @Override
    public Identifier getTextureLocation(EvogatorModel.State state) {
        return TEXTURE;
    }

    @Override
    public EvogatorModel.State createRenderState() {
        return new EvogatorModel.State();
    }

    @Override
    public void extractRenderState(EvogatorEntity entity, EvogatorModel.State state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        // Passing partialTick smooths the swing between ticks. In EvogatorModel, 0 keeps the jaw
        // shut, the gape peaks at 0.4, and the jaw is closed again by 1.
        state.attackProgress = entity.getAttackAnim(partialTick);
    }
}
