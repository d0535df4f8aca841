/*
 * Draws the stalker mob with its baked model, a fixed texture and a 0.4 shadow radius. Each frame,
 * it adds the entity's attack animation to the standard living-entity state so the model can pose
 * the swing.
 */
package com.fensaro.awakened.client.render;

import com.fensaro.awakened.content.entity.StalkerEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.Identifier;

public class StalkerRenderer extends MobRenderer<StalkerEntity, StalkerRenderState, StalkerModel> {

    private static final Identifier TEXTURE =
            Identifier.fromNamespaceAndPath("awakened", "textures/entity/stalker.png");

    public StalkerRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new StalkerModel(ctx.bakeLayer(StalkerModel.LAYER)), 0.4F);
    }

    @Override
    public Identifier getTextureLocation(StalkerRenderState state) {
        return TEXTURE;
    }

    @Override
    public StalkerRenderState createRenderState() {
        return new StalkerRenderState();
    }

    @Override
    public void extractRenderState(StalkerEntity entity, StalkerRenderState state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        // Passing partialTick interpolates the swing between ticks, so it moves smoothly instead
        // of stepping once per tick.
        state.attackProgress = entity.getAttackAnim(partialTick);
    }
}
