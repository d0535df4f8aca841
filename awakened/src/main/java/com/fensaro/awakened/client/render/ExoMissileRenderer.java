/*
 * Draws a missile-shaped projectile that points along its motion and rolls about its flight axis.
 * extractRenderState copies the entity's velocity and packed light into the state. submit then
 * reads only that state, shapes the pose in draw, and passes the model part to the collector
 * through a ModelSubmit callback. Frustum culling is switched off for this entity.
 */
package com.fensaro.awakened.client.render;

import com.fensaro.awakened.content.entity.projectile.KineticProjectile;
import com.fensaro.awakened.core.AwId;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class ExoMissileRenderer extends EntityRenderer<KineticProjectile, ExoMissileRenderState> {

    private static final Identifier TEXTURE =
            AwId.of("textures/entity/exosavant_missile.png");

    private static final float SCALE = 2.2F;
    /**
     * Degrees of roll per tick of age, so one full turn takes 40 ticks.
     */
    private static final float ROLL_PER_TICK = 9.0F;

    private final ModelPart missile;

    public ExoMissileRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        // Keeps only the missile child of the baked layer, so the name must match the part defined
        // in ExoMissileModel.
        missile = ctx.bakeLayer(ExoMissileModel.LAYER).getChild(ExoMissileModel.BONE);
    }

    @Override
    public ExoMissileRenderState createRenderState() {
        return new ExoMissileRenderState();
    }

    @Override
    protected boolean affectedByCulling(KineticProjectile entity) {
        return false;
    }

    @Override
    public void extractRenderState(KineticProjectile entity,
                                   ExoMissileRenderState state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        Vec3 v = entity.getDeltaMovement();
        state.velocity.set((float) v.x, (float) v.y, (float) v.z);
        // Light is sampled at the entity's block position and stored in packed form for the model
        // submit.
        state.light = LevelRenderer.getLightColor(entity.level(), entity.blockPosition());
    }

    @Override
    public void submit(ExoMissileRenderState state, PoseStack poseStack,
                       SubmitNodeCollector collector, CameraRenderState camera) {
        super.submit(state, poseStack, collector, camera);
        draw(poseStack, state.velocity, state.ageInTicks,
                (pose, light) -> collector.submitModelPart(missile, pose,
                        RenderTypes.entityCutoutNoCull(TEXTURE), light,
                        OverlayTexture.NO_OVERLAY, null),
                state.light);
    }

    /**
     * The pose changes apply to the model in reverse order: the pivot translation runs first and
     * moves the pivot to the origin, so the scale, the roll and the orientation all act around it.
     * The pivot is in model pixels, so it is divided by 16 to get blocks; for example PIVOT_Y of
     * 24 becomes a 1.5 block shift.
     */
    private void draw(PoseStack poseStack, Vector3f velocity, float ageInTicks,
                      ModelSubmit submit, int light) {
        poseStack.pushPose();
        // A near-zero velocity (squared length at most 1e-6) skips the orientation, because
        // normalizing it would divide by almost nothing. The missile then keeps its local -Z
        // facing.
        if (velocity.lengthSquared() > 1.0e-6F) {
            poseStack.mulPose(new Quaternionf().rotateTo(
                    new Vector3f(0, 0, -1), new Vector3f(velocity).normalize()));
        }
        // The roll comes after the orientation in the pose stack, so it spins about the missile's
        // own Z axis rather than the world's.
        poseStack.mulPose(Axis.ZP.rotationDegrees(ageInTicks * ROLL_PER_TICK));
        poseStack.scale(SCALE, SCALE, SCALE);
        poseStack.translate(-ExoMissileModel.PIVOT_X / 16.0F,
                -ExoMissileModel.PIVOT_Y / 16.0F, -ExoMissileModel.PIVOT_Z / 16.0F);
        submit.submit(poseStack, light);
        poseStack.popPose();
    }

    /**
     * Callback that lets draw build the pose while the caller decides how the posed part is
     * submitted.
     */
    @FunctionalInterface
    private interface ModelSubmit {
        void submit(PoseStack poseStack, int light);
    }
}
