/*
 * Renders the Arch-Evoker. Each frame it builds a fresh model state, lets the base mob renderer
 * fill the shared fields, then copies the entity's action and action progress into that state
 * before the model poses it. The whole model is scaled evenly by SCALE, and one texture serves
 * every state.
 */
package com.fensaro.awakened.client.render.archevoker;

import com.fensaro.awakened.content.entity.archevoker.ArchEvokerEntity;
import com.fensaro.awakened.core.AwId;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.Identifier;

/** Draws the Arch-Evoker at its boss size, posed by its running spell. */
public class ArchEvokerRenderer extends MobRenderer<ArchEvokerEntity, ArchEvokerModel.State, ArchEvokerModel> {
    static final Identifier TEXTURE = AwId.of("textures/entity/archevoker.png");

    /** The model is vanilla illager size (1.95 blocks); the boss stands 2.5. */
    static final float SCALE = 2.5F / 1.95F;

    public ArchEvokerRenderer(EntityRendererProvider.Context ctx) {
        // The last argument is the shadow radius in blocks.
        super(ctx, new ArchEvokerModel(ctx.bakeLayer(ArchEvokerModel.LAYER)), 0.6F);
    }

    @Override
    protected void scale(ArchEvokerModel.State state, PoseStack poseStack) {
        // The same factor goes on all three axes so proportions hold: 2.5 / 1.95 ≈ 1.282.
        poseStack.scale(SCALE, SCALE, SCALE);
    }

    @Override
    public Identifier getTextureLocation(ArchEvokerModel.State state) {
        return TEXTURE;
    }

    @Override
    public ArchEvokerModel.State createRenderState() {
        return new ArchEvokerModel.State();
    }

    @Override
    public void extractRenderState(ArchEvokerEntity entity, ArchEvokerModel.State state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        // Super runs first so the shared fields are set; the model then reads these two values
        // from the state instead of from the entity.
        state.action = entity.getAction();
        state.actionProgress = entity.getActionProgress();
    }
}
