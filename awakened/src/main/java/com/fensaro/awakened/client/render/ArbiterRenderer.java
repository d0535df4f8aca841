/*
 * Renders the Arbiter with ArbiterModel at a uniform 1.15 scale and stacks the glow layer on top.
 * Each frame, extractRenderState copies the attack swing, phase, kneeling and recess flags from
 * the entity into the render state, which the model's pose and the glow tint then read.
 */
package com.fensaro.awakened.client.render;

import com.fensaro.awakened.content.entity.ArbiterEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.Identifier;

public class ArbiterRenderer extends MobRenderer<ArbiterEntity, ArbiterRenderState, ArbiterModel> {
	private static final Identifier TEXTURE = Identifier.fromNamespaceAndPath("awakened", "textures/entity/arbiter.png");

	/** Uniform render scale of the model. */
	public static final float SCALE = 1.15f;

	public ArbiterRenderer(EntityRendererProvider.Context ctx) {
		// The 1.0f is the shadow radius.
		super(ctx, new ArbiterModel(ctx.bakeLayer(ArbiterModel.LAYER)), 1.0f);
		this.addLayer(new ArbiterGlowLayer(this));
	}

	/**
	 * Returning 0 keeps the body upright while it dies, so the glow layer's death fade plays on a
	 * standing figure.
	 */
	protected float getFlipDegrees() {
		return 0f;
	}

	@Override
	protected void scale(ArbiterRenderState state, PoseStack poseStack) {
		poseStack.scale(SCALE, SCALE, SCALE);
	}

	@Override
	public Identifier getTextureLocation(ArbiterRenderState renderState) {
		return TEXTURE;
	}

	@Override
	public ArbiterRenderState createRenderState() {
		return new ArbiterRenderState();
	}

	@Override
	public void extractRenderState(ArbiterEntity entity, ArbiterRenderState state, float partialTick) {
		super.extractRenderState(entity, state, partialTick);
		// Interpolated with partialTick so the slam moves smoothly between ticks.
		state.attackProgress = entity.getAttackAnim(partialTick);
		state.phase = entity.getPhase();
		state.kneeling = entity.isKneeling();
		state.inRecess = entity.inRecess();
	}

}
