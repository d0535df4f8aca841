/*
 * Draws the enforcer mob with the overseer model and its texture, shrunk uniformly to 0.55 of full
 * size.
 */
package com.fensaro.awakened.client.render;

import com.fensaro.awakened.content.entity.EnforcerEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;

/**
 * Renders the enforcer entity. Reuses the {@link OverseerModel} and {@code overseer.png} texture via
 * {@link OverseerModel#LAYER}, scaled to 0.55.
 */
public class EnforcerRenderer extends MobRenderer<EnforcerEntity, OverseerModel<EnforcerEntity>> {

  /**
   * The same texture path the overseer uses, so both share one skin.
   */
  private static final ResourceLocation TEXTURE =
      ResourceLocation.fromNamespaceAndPath("awakened", "textures/entity/overseer.png");

  private static final float SCALE = 0.55f;

  public EnforcerRenderer(EntityRendererProvider.Context ctx) {
    // The model is baked from the overseer's layer. The third argument is the shadow radius, which
    // is not reduced by SCALE.
    super(ctx, new OverseerModel<>(ctx.bakeLayer(OverseerModel.LAYER)), 0.5f);
  }

  @Override
  protected void scale(EnforcerEntity entity, PoseStack poseStack, float partialTick) {
    // Applied on top of the mob renderer's usual transform, so the whole model is drawn at 0.55.
    poseStack.scale(SCALE, SCALE, SCALE);
  }

  @Override
  public ResourceLocation getTextureLocation(EnforcerEntity entity) {
    return TEXTURE;
  }
}
