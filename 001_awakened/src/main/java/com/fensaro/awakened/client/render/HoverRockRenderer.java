/*
 * Draws a hovering rock entity as one block model whose block comes from a numeric registry id.
 * The block model is scaled by the entity's size and turned about a fixed tilted axis by the
 * entity's spin angle. It is lit by a single light sample at the entity's block position. The
 * transform wraps a callback that does the actual block rendering.
 */
package com.fensaro.awakened.client.render;

import com.fensaro.awakened.content.earth.HoverRockEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;

/** Renders a hovering rock as a single block, scaled and tumbling about its center. */
public final class HoverRockRenderer extends EntityRenderer<HoverRockEntity> {
    private final BlockRenderDispatcher blockRenderer;

    public HoverRockRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.blockRenderer = ctx.getBlockRenderDispatcher();
    }

    @Override
    public net.minecraft.resources.ResourceLocation getTextureLocation(HoverRockEntity entity) {
        // Nothing here uses a texture of its own, because the block renderer supplies the block's
        // textures.
        return null;
    }

    @Override
    public boolean shouldRender(HoverRockEntity entity, net.minecraft.client.renderer.culling.Frustum frustum,
                                double camX, double camY, double camZ) {
        // Frustum culling is skipped, so the rock is drawn whatever its bounding box covers.
        return true;
    }

    @Override
    public void render(HoverRockEntity entity, float entityYaw, float partialTick, PoseStack poseStack,
                       MultiBufferSource buffers, int packedLight) {
        super.render(entity, entityYaw, partialTick, poseStack, buffers, packedLight);
        net.minecraft.world.level.block.Block block =
            net.minecraft.core.registries.BuiltInRegistries.BLOCK.byId(entity.blockId());
        // Stone is drawn whenever the lookup gives null.
        net.minecraft.world.level.block.state.BlockState state =
            (block == null ? net.minecraft.world.level.block.Blocks.STONE : block).defaultBlockState();
        // One light value for the whole rock, taken at the entity's block position.
        int light = LevelRenderer.getLightColor(entity.level(), entity.blockPosition());

        // renderSpin(partialTick) gives the angle in degrees, and draw() converts it to radians.
        draw(poseStack, entity.size(), entity.renderSpin(partialTick),
            (pose, l) -> blockRenderer.renderSingleBlock(state, pose, buffers, l, OverlayTexture.NO_OVERLAY), light);
    }

    /**
     * A fixed tilted axis, normalized once, so the tumble never lines up with a world axis.
     */
    private static final org.joml.Vector3f TUMBLE_AXIS =
        new org.joml.Vector3f(0.4f, 0.25f, 0.88f).normalize();

    /** Scales and spins the block about its center, then submits it. */
    private void draw(PoseStack poseStack, float size, float spinDeg, BlockSubmit submit, int light) {
        poseStack.pushPose();
        // Vertices pass through these steps in reverse. The block is first moved so its center is
        // at the entity origin, then spun about that center, then scaled. For example, size 2
        // spans -1 to 1 on each axis before the spin.
        poseStack.scale(size, size, size);
        poseStack.mulPose(new org.joml.Quaternionf().rotationAxis(
            (float) Math.toRadians(spinDeg), TUMBLE_AXIS.x, TUMBLE_AXIS.y, TUMBLE_AXIS.z));
        poseStack.translate(-0.5, -0.5, -0.5);
        submit.submit(poseStack, light);
        poseStack.popPose();
    }

    @FunctionalInterface private interface BlockSubmit {
        void submit(PoseStack pose, int light);
    }
}
