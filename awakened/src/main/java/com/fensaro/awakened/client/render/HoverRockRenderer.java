/*
 * Draws a hover-rock as its carried block, scaled and tumbling about a fixed tilted axis.
 * extractRenderState copies the entity's block, size, partial-tick spin and local light into a
 * HoverRockRenderState, and submit reads only that state. draw builds the pose and passes it to a
 * BlockSubmit lambda, which queues the block with the collector.
 */
package com.fensaro.awakened.client.render;

import com.fensaro.awakened.content.earth.HoverRockEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.state.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Draws a hover-rock as its own carried block, scaled to its size and turning about a fixed axis.
 */
public final class HoverRockRenderer extends EntityRenderer<HoverRockEntity, HoverRockRenderState> {

    public HoverRockRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
    }

    @Override
    public HoverRockRenderState createRenderState() {
        return new HoverRockRenderState();
    }

    @Override
    protected boolean affectedByCulling(HoverRockEntity entity) {
        // Returning false opts the rock out of the frustum culling that EntityRenderer would
        // otherwise apply, so it is submitted every frame.
        return false;
    }

    @Override
    public void extractRenderState(HoverRockEntity entity, HoverRockRenderState state, float partialTicks) {
        super.extractRenderState(entity, state, partialTicks);
        Block block = BuiltInRegistries.BLOCK.byId(entity.blockId());
        // A null lookup falls back to stone, the same block the state starts with.
        state.blockState = (block == null ? Blocks.STONE : block).defaultBlockState();
        state.size = entity.size();
        // The spin is sampled at the partial tick, so the tumble turns smoothly between ticks.
        state.spin = entity.renderSpin(partialTicks);
        // The light is sampled at the entity's block position.
        state.light = LevelRenderer.getLightColor(entity.level(), entity.blockPosition());
    }

    @Override
    public void submit(HoverRockRenderState state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        super.submit(state, poseStack, collector, camera);
        draw(poseStack, state.size, state.spin,
                (pose, light) -> collector.submitBlock(pose, state.blockState, light, OverlayTexture.NO_OVERLAY, 0),
                state.light);
    }

    /** A fixed tumble axis, tilted off every primary plane. */
    private static final Vector3f TUMBLE_AXIS = new Vector3f(0.4F, 0.25F, 0.88F).normalize();

    /** Scale → tumble → centre, then submit the carried block. */
    private void draw(PoseStack poseStack, float size, float spinDeg, BlockSubmit submit, int light) {
        poseStack.pushPose();
        // Pose operations apply to vertices in reverse order: centre, then tumble, then scale. So
        // size 2 turns the unit block into a cube spanning -1 to 1 around the entity.
        poseStack.scale(size, size, size);
        poseStack.mulPose(new Quaternionf().rotationAxis((float) Math.toRadians(spinDeg),
                TUMBLE_AXIS.x, TUMBLE_AXIS.y, TUMBLE_AXIS.z));
        // The block model spans 0 to 1. Shifting it by half moves its middle onto the entity
        // origin, so it spins and scales about its centre rather than a corner.
        poseStack.translate(-0.5, -0.5, -0.5);
        submit.submit(poseStack, light);
        poseStack.popPose();
    }

    @FunctionalInterface
    private interface BlockSubmit {
        void submit(PoseStack pose, int light);
    }
}
