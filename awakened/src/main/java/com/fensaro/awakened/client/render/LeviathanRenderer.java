package com.fensaro.awakened.client.render;

import com.fensaro.awakened.content.entity.LeviathanEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.Identifier;

/**
 * Renders the Leviathan, scaled up with a wide shadow radius.
 *
 * <p>Entity data is copied into a {@link LeviathanRenderState} during extraction, so the model
 * works only from that snapshot.
 */
public class LeviathanRenderer extends MobRenderer<LeviathanEntity, LeviathanRenderState, LeviathanModel> {

    private static final Identifier TEXTURE = Identifier.fromNamespaceAndPath("awakened", "textures/entity/leviathan.png");
    private static final float SCALE = 1.5f;

    public LeviathanRenderer(EntityRendererProvider.Context ctx) {
        // LAYER must have its definition registered before baking. 2.1 is the shadow radius, which
        // the scale below does not change.
        super(ctx, new LeviathanModel(ctx.bakeLayer(LeviathanModel.LAYER)), 2.1f);
    }

    @Override
    protected void scale(LeviathanRenderState state, PoseStack poseStack) {
        // Uniform 1.5x on the whole pose, so model units become 1.5/16 block.
        poseStack.scale(SCALE, SCALE, SCALE);
    }

    // No death tip-over: the model animates its own collapse.
    protected float getFlipDegrees() {
        return 0.0f;
    }

    @Override
    public Identifier getTextureLocation(LeviathanRenderState state) {
        return TEXTURE;
    }

    @Override
    public LeviathanRenderState createRenderState() {
        return new LeviathanRenderState();
    }

    @Override
    public void extractRenderState(LeviathanEntity entity, LeviathanRenderState state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        state.attackProgress = entity.getAttackAnim(partialTick);
        state.phase = entity.getPhase();
        state.escalation = entity.getEscalation();
        // Index 0 is the right cannon and 1 the left.
        state.cannonR = entity.getCannonState(0);
        state.cannonL = entity.getCannonState(1);
        // Smoothed between ticks (see the helper).
        state.phaseProgress = LeviathanModel.smoothedPhaseProgress(entity.getPhaseProgress(),
                state.phase, state.escalation, state.cannonR, state.cannonL, partialTick);
    }
}
