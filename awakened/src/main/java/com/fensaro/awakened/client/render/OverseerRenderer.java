/*
 * Draws the Overseer mob with one fixed texture, a model baked from OverseerModel.LAYER and a 0.9
 * shadow radius. Each frame createRenderState supplies a fresh state object, and
 * extractRenderState fills it with the entity's interpolated attack animation and its phase for
 * the model to use.
 */
package com.fensaro.awakened.client.render;

import com.fensaro.awakened.content.entity.OverseerEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.Identifier;

public class OverseerRenderer extends MobRenderer<OverseerEntity, OverseerRenderState, OverseerModel> {
    private static final Identifier TEXTURE = Identifier.fromNamespaceAndPath("awakened", "textures/entity/overseer.png");

    public OverseerRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new OverseerModel(ctx.bakeLayer(OverseerModel.LAYER)), 0.9f);
    }

    @Override
    public Identifier getTextureLocation(OverseerRenderState state) {
        return TEXTURE;
    }

    @Override
    public OverseerRenderState createRenderState() {
        return new OverseerRenderState();
    }

    @Override
    public void extractRenderState(OverseerEntity entity, OverseerRenderState state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        // Attack progress is sampled at partialTick so the swing moves smoothly between ticks
        // rather than stepping once per tick.
        state.attackProgress = entity.getAttackAnim(partialTick);
        state.phase = entity.getPhase();
    }
}
