/*
 * Renders the exosavant missile projectile using a single child part of a baked model. Each frame,
 * the model's -Z axis is turned onto the projectile's current velocity. It is then rolled about
 * that axis by an angle that grows with age, scaled up, and offset so the spin axis passes through
 * the mesh. Light is sampled at the entity's block position rather than taken from the incoming
 * packed light.
 */
package com.fensaro.awakened.client.render;

import com.fensaro.awakened.content.entity.projectile.KineticProjectile;
import com.fensaro.awakened.core.AwId;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Renders the Exo-Savant missile with the baked {@link ExoMissileModel} mesh, oriented along its
 * velocity and spinning about its flight axis.
 */
public final class ExoMissileRenderer extends EntityRenderer<KineticProjectile> {

  private static final ResourceLocation TEXTURE = AwId.of("textures/entity/exosavant_missile.png");

  /** Up-scale applied to the model. */
  private static final float SCALE = 2.2f;

  /** Roll rate, degrees per entity tick. */
  private static final float ROLL_PER_TICK = 9f;

  private final ModelPart missile;

  public ExoMissileRenderer(EntityRendererProvider.Context ctx) {
    super(ctx);
    // Only the "RightMissile" child is drawn, so the layer must define a part with that name.
    this.missile = ctx.bakeLayer(ExoMissileModel.LAYER).getChild("RightMissile");
  }

  @Override
  public ResourceLocation getTextureLocation(KineticProjectile entity) {
    return TEXTURE;
  }

  /** Always rendered, regardless of frustum culling. */
  @Override
  public boolean shouldRender(KineticProjectile entity, Frustum frustum, double camX, double camY, double camZ) {
    // Always drawn, so fast missiles are not culled when their bounding box leaves the view.
    return true;
  }

  @Override
  public void render(KineticProjectile entity, float yaw, float partialTick, PoseStack poseStack, MultiBufferSource buffers,
      int packedLight) {
    // The base call keeps the standard entity extras, such as the name tag.
    super.render(entity, yaw, partialTick, poseStack, buffers, packedLight);
    Vec3 v = entity.getDeltaMovement();
    // Age plus partial tick gives a smooth roll between ticks.
    draw(poseStack, new Vector3f((float) v.x, (float) v.y, (float) v.z),
        entity.tickCount + partialTick,
        (pose, light) -> missile.render(pose, buffers.getBuffer(RenderType.entityCutoutNoCull(TEXTURE)), light, OverlayTexture.NO_OVERLAY),
        LevelRenderer.getLightColor(entity.level(), entity.blockPosition()));
  }

  /**
   * Rotates the model's -Z axis onto the velocity, spins it about that axis, scales it and centres
   * the mesh before submitting it.
   */
  private void draw(PoseStack poseStack, Vector3f velocity, float ageTicks, ModelSubmit submit, int packedLight) {
    poseStack.pushPose();
    // Near-zero velocity keeps the model's own orientation, since normalizing a zero vector would
    // give NaN.
    if (velocity.lengthSquared() > 1.0E-6f) {
      poseStack.mulPose(new Quaternionf().rotateTo(new Vector3f(0f, 0f, -1f), new Vector3f(velocity).normalize()));
    }
    // At 9 degrees per tick and 20 ticks per second, the missile completes half a turn each
    // second.
    poseStack.mulPose(Axis.ZP.rotationDegrees(ageTicks * ROLL_PER_TICK));
    poseStack.scale(SCALE, SCALE, SCALE);
    // Move the baked mesh so the spin axis runs through it.
    poseStack.translate(-0.03125f, -1.5f, -0.0f);
    submit.submit(poseStack, packedLight);
    poseStack.popPose();
  }

  /** Draws the mesh with the given pose and light. */
  @FunctionalInterface
  private interface ModelSubmit {
    void submit(PoseStack poseStack, int packedLight);
  }
}
