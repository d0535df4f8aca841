/*
 * Draws a stone construct entity as a column of stacked block models that grows in when it appears
 * and shrinks away at the end of its lifetime. extractRenderState copies the block id, size,
 * lifetime, yaw and light from the entity into a StoneConstructRenderState. submit turns the
 * state's age into a lifetime fraction and passes it to draw. draw scales, rotates and stacks
 * cubes and hands each one to the collector through the BlockSubmit callback.
 */
package com.fensaro.awakened.client.render;

import com.fensaro.awakened.content.earth.StoneConstructEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.state.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class StoneConstructRenderer extends EntityRenderer<StoneConstructEntity, StoneConstructRenderState> {
    /**
     * Ticks over which the column's height eases from zero to full; at age 3 the rise fraction is
     * 0.5.
     */
    private static final float RISE_TICKS = 6f;
    /**
     * Strength of the sine bump on height: the eased height is multiplied by up to 1.06 at
     * mid-rise (age 3) and by exactly 1 once the rise completes.
     */
    private static final float OVERSHOOT = 0.06f;

    public StoneConstructRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
    }

    @Override
    public StoneConstructRenderState createRenderState() {
        return new StoneConstructRenderState();
    }

    @Override
    protected boolean affectedByCulling(StoneConstructEntity entity) {
        // Returning false keeps the base renderer's visibility culling from skipping the
        // construct.
        return false;
    }

    @Override
    public void extractRenderState(StoneConstructEntity entity, StoneConstructRenderState state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);

        // A null lookup falls back to stone, so there is always a block state to draw.
        Block block = BuiltInRegistries.BLOCK.byId(entity.blockId());
        state.blockState = (block == null ? Blocks.STONE : block).defaultBlockState();
        state.width = entity.width();
        state.height = entity.height();
        state.lifetime = entity.lifetime();
        state.yawDeg = entity.yawDeg();
        // Light is sampled once at the entity's block position and reused for every cube in the
        // column.
        state.light = LevelRenderer.getLightColor(entity.level(), entity.blockPosition());
    }

    @Override
    public void submit(StoneConstructRenderState state, PoseStack poseStack, SubmitNodeCollector collector,
                       CameraRenderState camera) {
        super.submit(state, poseStack, collector, camera);

        // An air block has no model, so nothing is submitted.
        if (state.blockState.isAir()) {
            return;
        }

        // Fraction of the lifetime elapsed, clamped to 0..1; age 45 of a 60-tick lifetime gives
        // 0.75. A lifetime of zero or less yields 0, which avoids dividing by zero and means the
        // melt never starts.
        float life = state.lifetime <= 0 ? 0f
                : Mth.clamp(state.ageInTicks / state.lifetime, 0f, 1f);

        draw(poseStack, life, state.ageInTicks, state.yawDeg, state.width, state.height,
                (pose, light) -> collector.submitBlock(pose, state.blockState, light,
                        OverlayTexture.NO_OVERLAY, 0),
                state.light);
    }

    private void draw(PoseStack poseStack, float life, float ageInTicks, float yawDeg,
                      float width, float height, BlockSubmit submit, int light) {
        // Width starts at 40% and reaches full size after 1.5 ticks.
        float widthK = Mth.clamp(ageInTicks / 1.5f, 0.4f, 1f);
        float rise = Mth.clamp(ageInTicks / RISE_TICKS, 0f, 1f);
        // Quadratic ease-out: rise 0.5 gives 0.75, so the column shoots up early and slows near
        // full height.
        float ease = 1f - (1f - rise) * (1f - rise);
        float settle = 1f + OVERSHOOT * Mth.sin(rise * Mth.PI);
        float heightK = ease * settle;

        // Full size until 80% of the lifetime, then a linear shrink to zero; life 0.9 gives 0.5.
        float melt = life < 0.8f ? 1f : 1f - (life - 0.8f) / 0.2f;
        widthK *= melt;
        heightK *= melt;
        // Drawing stops when either factor is negligible. This covers age 0, where rise and height
        // are 0, and the end of the melt.
        if (widthK <= 0.01f || heightK <= 0.01f) {
            return;
        }

        poseStack.pushPose();
        if (yawDeg != 0f) {
            poseStack.mulPose(Axis.YP.rotationDegrees(yawDeg));
        }

        float side = width * widthK;
        // Number of cubes needed to reach the current height, rounded up and at least one. Width 2
        // and height 3 at full size give ceil(1.5) = 2 cubes, so the top can pass the height. The
        // 0.001 floor avoids dividing by a zero width.
        int segments = Math.max(1, Mth.ceil(height * heightK / Math.max(0.001f, side)));
        poseStack.scale(side, side, side);
        // After uniform scaling by the side, the unit block spanning 0..1 is shifted half a block
        // in X and Z, so it is centred on the entity and the earlier yaw turns it about its
        // middle.
        poseStack.translate(-0.5, 0.0, -0.5);

        for (int i = 0; i < segments; i++) {
            submit.submit(poseStack, light);
            // One unit in the scaled pose equals one side length, so each cube sits directly on
            // the previous one.
            poseStack.translate(0.0, 1.0, 0.0);
        }
        // Popping restores the caller's stack, so the rotation, scale and translations do not
        // carry into later rendering.
        poseStack.popPose();
    }

    @FunctionalInterface
    private interface BlockSubmit {
        void submit(PoseStack poseStack, int light);
    }
}
