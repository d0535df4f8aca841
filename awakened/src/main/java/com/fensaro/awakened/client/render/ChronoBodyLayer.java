/*
 * Adds a render layer to living-entity renderers that draws the renderer's parent model a second
 * time, in the same pose stack and light, whenever ChronoBodies reports a look for a visible
 * entity. The look's mode picks the buffer and colour. Negative goes through NegativeLayers' model
 * render type in plain white. Any other mode uses the renderer's own texture in a translucent
 * type, with an alpha from developColor.
 */
package com.fensaro.awakened.client.render;

import com.fensaro.awakened.client.chrono.ChronoBodies;
import com.fensaro.awakened.core.AwId;
import com.fensaro.awakened.core.Lab;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.util.context.ContextKey;

/**
 * Redraws the entity's own parent model as a second body:
 * - positive: the entity's own texture, translucent, in a warm sepia wash
 * whose alpha follows the look's amount;
 * - negative: the same model through the negative render type, drawn
 * untinted, and skipped entirely when that render type is unavailable.
 * <p>
 * Only the parent model is drawn; other layers are not part of it.
 */
public final class ChronoBodyLayer<S extends LivingEntityRenderState, M extends EntityModel<? super S>>
		extends RenderLayer<S, M> {
	/**
	 * Upper bound on the positive body's opacity; developColor multiplies it by the look's amount,
	 * and the registered range keeps it between 0 and 1.
	 */
	public static final Lab.Value DEVELOP_ALPHA =
			Lab.CLIENT.def("chrono.body.develop_alpha", 0.8, 0.0, 1.0, 0.01);

	/** The sepia tone applied to the positive body. */
	public static final int SEPIA = 0xF0D9A8;

	/**
	 * Kept so the positive pass can ask the host renderer for the texture of the entity being
	 * drawn.
	 */
	private final LivingEntityRenderer<?, S, M> renderer;

	public ChronoBodyLayer(LivingEntityRenderer<?, S, M> renderer) {
		super(renderer);
		this.renderer = renderer;
	}

	/** Install into one entity renderer's layer set. */
	public static void attach(LivingEntityRenderer<?, ?, ?> renderer) {
		attachTyped(renderer);
	}

	private static <S extends LivingEntityRenderState, M extends EntityModel<? super S>> void attachTyped(
			LivingEntityRenderer<?, S, M> renderer) {
		renderer.addLayer(new ChronoBodyLayer<>(renderer));
	}

	@Override
	public void submit(PoseStack poseStack, SubmitNodeCollector collector, int packedLight,
					   S state, float bodyYRot, float headXRot) {
		ChronoBodies.Look look = state.getRenderData(LOOK);
		// A null look means the entity has no second body this frame; invisible entities are
		// skipped too, so the extra body never shows them.
		if (look == null || state.isInvisible) {
			return;
		}
		if (look.mode() == ChronoBodies.Mode.NEGATIVE && !NegativeLayers.available()) {
			return; // without the negative render type, draw nothing
		}
		// The second body reuses the host's model object rather than a copy, so it takes whatever
		// pose that model holds when the layer runs.
		M model = getParentModel();
		if (look.mode() == ChronoBodies.Mode.NEGATIVE) {
			collector.submitModel(model, state, poseStack, NegativeLayers.model(), packedLight,
					OverlayTexture.NO_OVERLAY, negativeColor(look), null, 0, null);
		} else {
			Identifier texture = renderer.getTextureLocation(state);
			collector.submitModel(model, state, poseStack, RenderTypes.entityTranslucent(texture),
					packedLight, OverlayTexture.NO_OVERLAY, developColor(look), null, 0, null);
		}
	}

	/** The body's look this frame, put on its render state by a modifier (render states carry no entity). */
	public static final ContextKey<ChronoBodies.Look> LOOK = new ContextKey<>(AwId.of("chrono_body"));

	/** The negative body's colour: opaque white, no tint. */
	private static int negativeColor(ChronoBodies.Look look) {
		return 0xFFFFFFFF; // full-bright, no sepia tint
	}

	private static int developColor(ChronoBodies.Look look) {
		// Opacity is the look's amount times DEVELOP_ALPHA: amount 0.5 with the default 0.8 gives
		// round(0.5 * 0.8 * 255) = 102 (0x66). The clamp keeps amounts outside 0..1 from spilling
		// into the colour bits.
		int alpha = Mth.clamp(Math.round(look.amount() * DEVELOP_ALPHA.getF() * 255f), 0, 255);
		// Alpha fills the top byte over the fixed sepia RGB, so the amount 0.5 example yields
		// 0x66F0D9A8.
		return (alpha << 24) | SEPIA;
	}
}
