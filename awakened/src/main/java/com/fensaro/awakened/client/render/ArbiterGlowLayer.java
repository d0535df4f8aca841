package com.fensaro.awakened.client.render;

import com.fensaro.awakened.core.AwId;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

/**
 * The Arbiter's glow - emissive overlays of its own skin silhouette. One pass
 * renders the body glow mask, a second pass renders the orb-only mask. Both
 * share the same pulse, and dying fades them out, the orb first.
 */
public final class ArbiterGlowLayer extends RenderLayer<ArbiterRenderState, ArbiterModel> {
	/**
	 * The body mask is drawn in the first pass and the orb-only mask in the second, with the same
	 * pulse but different death windows.
	 */
	private static final Identifier GLOW = AwId.of("textures/entity/arbiter_glow.png");
	private static final Identifier GLOW_ORB = AwId.of("textures/entity/arbiter_glow_orb.png");

	/** Death fade windows (ticks): the orb snuffs out first, the body follows. */
	private static final float ORB_OUT_FROM = 50f;
	/**
	 * The orb is gone by death tick 70, while the body is still at about 43% alpha (20 of its 35
	 * ticks remain).
	 */
	private static final float ORB_OUT_TO = 70f;
	private static final float BODY_OUT_FROM = 55f;
	private static final float BODY_OUT_TO = 90f;

	public ArbiterGlowLayer(RenderLayerParent<ArbiterRenderState, ArbiterModel> parent) {
		super(parent);
	}

	@Override
	public void submit(PoseStack poseStack, SubmitNodeCollector nodeCollector, int packedLight,
					   ArbiterRenderState state, float yRot, float xRot) {
		// Each pass gets its own tint, so each can fade out on its own schedule during death.
		submitMask(poseStack, nodeCollector, packedLight, state, GLOW,
				glowTint(state.ageInTicks, state.phase != 0, state.deathTime, state.inRecess, false));
		submitMask(poseStack, nodeCollector, packedLight, state, GLOW_ORB,
				glowTint(state.ageInTicks, state.phase != 0, state.deathTime, state.inRecess, true));
	}

	private void submitMask(PoseStack poseStack, SubmitNodeCollector nodeCollector, int packedLight,
							ArbiterRenderState state, Identifier mask, int color) {
		// A zero alpha byte skips the pass entirely. This happens, for example, to the orb from
		// death tick 70 onward.
		if (color >>> 24 == 0) return;
		RenderType renderType = RenderTypes.entityTranslucentEmissive(mask);
		nodeCollector.submitModel(getParentModel(), state, poseStack, renderType, packedLight,
				OverlayTexture.NO_OVERLAY, color, null, 0, null);
	}

	/**
	 * Alpha pulse shared by both passes - a direct sine: brighter while a phase
	 * is active, slower and dimmer inside the recess, faded to nothing by death.
	 */
	private static int glowTint(float ageInTicks, boolean windingUp, float deathTime,
								boolean inRecess, boolean orb) {
		float rate = inRecess ? 0.5f : 1f;
		float pulse = 0.82f + 0.13f * Mth.sin(ageInTicks * 0.12f * rate);
		// The pulse alone spans 0.69 to 0.95. The clamp only matters while winding up, where the
		// 0.15 boost would reach 1.10.
		float alpha = Mth.clamp(pulse + (windingUp ? 0.15f : 0.0f), 0f, 1f);
		if (inRecess) {
			alpha *= 0.5f;
		}
		if (deathTime > 0f) {
			float from = orb ? ORB_OUT_FROM : BODY_OUT_FROM;
			float to = orb ? ORB_OUT_TO : BODY_OUT_TO;
			// Worked example for the body at death tick 72.5: (72.5 - 55) / 35 = 0.5, so alpha is
			// halved. Before `from` alpha is untouched, and after `to` it is zero.
			alpha *= 1f - Mth.clamp((deathTime - from) / (to - from), 0f, 1f);
		}
		// The RGB channels are left at white so the mask texture's own colours pass through
		// untinted.
		return ((int) (alpha * 255f) << 24) | 0xFFFFFF;
	}
}
