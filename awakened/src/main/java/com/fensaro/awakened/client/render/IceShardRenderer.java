/*
 * Draws a kinetic projectile as a thin blue-ice shard. extractRenderState copies the velocity and
 * local light into the state. submit hands them, with the entity's age, to draw, which builds the
 * pose and calls a lambda that queues the block. The shard points along its flight and spins about
 * that line.
 */
package com.fensaro.awakened.client.render;

import com.fensaro.awakened.content.entity.projectile.KineticProjectile;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.state.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Draws an ice shard as a blue-ice block stretched along its line of flight and thinned across it, spinning about
 * that line at {@code 35°/tick}.
 */
public final class IceShardRenderer extends EntityRenderer<KineticProjectile, IceShardRenderState> {

    public IceShardRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
    }

    @Override
    public IceShardRenderState createRenderState() {
        return new IceShardRenderState();
    }

    @Override
    protected boolean affectedByCulling(KineticProjectile entity) {
        return false;
    }

    @Override
    public void extractRenderState(KineticProjectile entity, IceShardRenderState state, float partialTicks) {
        super.extractRenderState(entity, state, partialTicks);
        Vec3 v = entity.getDeltaMovement();
        // The velocity is written into the state's own vector rather than a new one.
        state.velocity.set((float) v.x, (float) v.y, (float) v.z);
        state.light = LevelRenderer.getLightColor(entity.level(), entity.blockPosition());
    }

    @Override
    public void submit(IceShardRenderState state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        super.submit(state, poseStack, collector, camera);
        draw(poseStack, state.velocity, state.ageInTicks,
                (pose, light) -> collector.submitBlock(pose, Blocks.BLUE_ICE.defaultBlockState(), light, OverlayTexture.NO_OVERLAY, 0),
                state.light);
    }

    /** Orient local +Z to the line of flight, spin about it, thin it to a shard, centre on the entity. */
    private void draw(PoseStack poseStack, Vector3f velocity, float ageInTicks, BlockSubmit submit, int light) {
        poseStack.pushPose();
        // A near-zero velocity cannot be normalised, since normalising it would give NaN. In that
        // case the orientation step is skipped and the shard keeps pointing along local +Z.
        if (velocity.lengthSquared() > 1.0E-6F) {
            poseStack.mulPose(new Quaternionf().rotateTo(new Vector3f(0, 0, 1), new Vector3f(velocity).normalize()));
        }
        // The spin is 35 degrees per tick of age. At 10 ticks that is 350 degrees, about one turn.
        poseStack.mulPose(Axis.ZP.rotationDegrees(ageInTicks * 35.0F));
        // The shard is thinned to 0.32 across its flight and keeps its full length of 1 along it,
        // since only x and y are scaled.
        poseStack.scale(0.32F, 0.32F, 1.0F);
        // This centres the unit block on the entity before the scale and rotations act on it.
        poseStack.translate(-0.5, -0.5, -0.5);
        submit.submit(poseStack, light);
        poseStack.popPose();
    }

    @FunctionalInterface
    private interface BlockSubmit {
        void submit(PoseStack pose, int light);
    }
}
