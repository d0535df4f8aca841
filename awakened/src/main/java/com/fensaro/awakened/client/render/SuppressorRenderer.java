/*
 * Renders the suppressor mob with SuppressorModel, a single texture, a 0.4 shadow radius and fixed
 * maximum block light. extractRenderState fills the base living-entity state first and then adds
 * the head angles and the entity's partial-tick attack progress and sideways speed.
 * SuppressorModel.setupAnim reads these fields each frame.
 */
package com.fensaro.awakened.client.render;

import com.fensaro.awakened.content.entity.SuppressorEntity;
import com.fensaro.awakened.core.AwId;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;

public class SuppressorRenderer extends MobRenderer<SuppressorEntity, SuppressorRenderState, SuppressorModel> {
    private static final Identifier TEXTURE = AwId.of("textures/entity/suppressor.png");

    public SuppressorRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new SuppressorModel(ctx.bakeLayer(SuppressorModel.LAYER)), 0.4F);
    }

    @Override
    protected int getBlockLightLevel(SuppressorEntity entity, BlockPos pos) {
        // Block light is fixed at the maximum of 15 wherever the suppressor stands, so it stays
        // lit in dark places.
        return 15;
    }

    @Override
    public Identifier getTextureLocation(SuppressorRenderState state) {
        return TEXTURE;
    }

    @Override
    public SuppressorRenderState createRenderState() {
        return new SuppressorRenderState();
    }

    @Override
    public void extractRenderState(SuppressorEntity entity, SuppressorRenderState state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        // Reuses the yRot and xRot that super.extractRenderState has just filled in, so these
        // lines must stay after the super call.
        state.netHeadYaw = state.yRot;
        state.headPitch = state.xRot;
        // Both values are queried with the partial tick, so the model receives values for the
        // current frame rather than the last whole tick.
        state.attackProgress = entity.getAttackProgress(partialTick);
        state.sidewaysSpeed = entity.getSidewaysSpeed(partialTick);
    }
}
