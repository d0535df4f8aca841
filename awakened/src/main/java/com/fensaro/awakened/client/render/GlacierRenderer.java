/*
 * Draws an ice glacier entity as many block models plus crystal shards, all placed relative to the
 * entity's block position. Each extraction samples the world light once per block and once per
 * shard. Submission then runs a single draw pass driven by the interpolated age. Blocks and
 * shards each grow in with an ease-out curve after their own delay. Everything is scaled down
 * together over the last 12 ticks of the lifetime. The actual submission of blocks and shard
 * geometry is passed in as small callbacks, which tie the drawing to the node collector.
 */
package com.fensaro.awakened.client.render;

import com.fensaro.awakened.content.cryokinetic.GlacierEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;

/**
 * Draws a glacier: each visible block grows in after its own delay, the ice shards grow in after
 * theirs, and everything shrinks away as the glacier's lifetime runs out.
 */
public final class GlacierRenderer extends EntityRenderer<GlacierEntity, GlacierRenderState> {
    /**
     * Ticks a block takes to grow from nothing to full size once its delay has passed.
     */
    private static final float GROW_TICKS = 3.0F;
    /**
     * Ticks a shard takes to grow to full size once its own delay has passed.
     */
    private static final float SHARD_GROW_TICKS = 4.0F;

    public GlacierRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
    }

    @Override
    public GlacierRenderState createRenderState() {
        return new GlacierRenderState();
    }

    @Override
    protected boolean affectedByCulling(GlacierEntity entity) {
        // Frustum culling is skipped, so the glacier is drawn whatever its entity bounding box
        // covers.
        return false;
    }

    @Override
    public void extractRenderState(GlacierEntity entity, GlacierRenderState state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        state.glacier = entity;
        state.lifetime = entity.lifetime();
        state.lights = lights(entity);
        state.shardLights = shardLights(entity);
    }

    @Override
    public void submit(GlacierRenderState state, PoseStack poseStack, SubmitNodeCollector collector,
                       CameraRenderState camera) {
        super.submit(state, poseStack, collector, camera);
        // The age adds the partial tick, so growth and melting move smoothly between ticks.
        draw(state.glacier, poseStack, state.ageInTicks, state.lifetime, state.lights,
            state.shardLights,
            (pose, block, light) -> collector.submitBlock(
                pose, block.defaultBlockState(), light, OverlayTexture.NO_OVERLAY, 0),
            (pose, w) -> collector.submitCustomGeometry(pose, RenderTypes.translucentMovingBlock(), w::write));
    }

    /** World light per visible block, sampled once: each column lights itself. */
    private static int[] lights(GlacierEntity g) {
        // The result is indexed by position in visible(), not by block index, and draw() reads it
        // the same way.
        int[] visible = g.visible();
        int[] out = new int[visible.length];
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        BlockPos base = g.blockPosition();
        for (int j = 0; j < visible.length; j++) {
            int i = visible[j];
            // Block offsets are relative to the entity's block position.
            pos.set(base.getX() + g.bx(i), base.getY() + g.by(i), base.getZ() + g.bz(i));
            out[j] = LevelRenderer.getLightColor(g.level(), pos);
        }
        return out;
    }

    /** World light per shard, sampled once at its center. */
    private static int[] shardLights(GlacierEntity g) {
        int[] out = new int[g.shardCount()];
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        BlockPos base = g.blockPosition();
        for (int i = 0; i < out.length; i++) {
            float[] s = g.shard(i);
            // Light is sampled at the shard's midpoint: start plus direction times half the
            // length. For example, start (0,0,0), direction (0,1,0) and length 3 give y = 1.5,
            // which floors to block 1.
            float half = s[6] * 0.5f;
            pos.set(base.getX() + net.minecraft.util.Mth.floor(s[0] + s[3] * half),
                base.getY() + net.minecraft.util.Mth.floor(s[1] + s[4] * half),
                base.getZ() + net.minecraft.util.Mth.floor(s[2] + s[5] * half));
            out[i] = LevelRenderer.getLightColor(g.level(), pos);
        }
        return out;
    }

    /**
     * Draws in local space (entity feet at the origin).
     * @param age interpolated age in ticks; @param lifetime in ticks; lights parallel to
     *            visible()/shards, sampled once per frame.
     */
    private static void draw(GlacierEntity g, PoseStack poseStack, float age, int lifetime, int[] light,
                             int[] shardLight, BlockSubmit submit, GeometrySubmit geometry) {
        // Melt stays 1 until the last 12 ticks. For example, lifetime 100 and age 94 give
        // (100-94)/12 = 0.5. At or past the lifetime nothing is drawn.
        float melt = net.minecraft.util.Mth.clamp((lifetime - age) / 12.0f, 0.0f, 1.0f);
        if (melt <= 0.0f) return;

        int[] visible = g.visible();
        for (int j = 0; j < visible.length; j++) {
            int i = visible[j];
            // Example: delay 10 and age 11.5 give grow (11.5-10)/3 = 0.5. The ease-out then gives
            // 1-0.5² = 0.75, times melt.
            float grow = net.minecraft.util.Mth.clamp((age - g.delay(i)) / GROW_TICKS, 0.0f, 1.0f);
            if (grow <= 0.0f) continue;
            float k = (1.0f - (1.0f - grow) * (1.0f - grow)) * melt; // ease-out; melt retracts it all

            poseStack.pushPose();
            // The block is scaled about its bottom center, so it grows upward from the ground. A
            // half block only gets half the height.
            poseStack.translate(g.bx(i) + 0.5, g.by(i), g.bz(i) + 0.5);
            poseStack.scale(k, k * (g.half(i) ? 0.5f : 1.0f), k); // melting = shrinking
            // This moves the block model's corner back, so the scaled block stays centred on its
            // cell.
            poseStack.translate(-0.5, 0.0, -0.5);
            submit.submit(poseStack, g.block(i), light[j]);
            poseStack.popPose();
        }

        // Shards use the same ease-out and melt as the blocks, but over SHARD_GROW_TICKS.
        for (int i = 0; i < g.shardCount(); i++) {
            float grow = net.minecraft.util.Mth.clamp(
                (age - g.shardDelay(i)) / SHARD_GROW_TICKS, 0.0f, 1.0f);
            if (grow <= 0.0f) continue;
            drawShard(poseStack, g.shard(i), g.shardClear(i), i, g.getId(),
                (1.0f - (1.0f - grow) * (1.0f - grow)) * melt, geometry, shardLight[i]);
        }
    }

    /** Draws one crystal shard along its direction, scaled by the growth factor {@code k}. */
    private static void drawShard(PoseStack poseStack, float[] s, boolean clear, int index, int entityId,
                                  float k, GeometrySubmit geometry, int light) {
        // Length grows linearly with k, while the radius reaches full size early. For example, k =
        // 0.5 gives half the length but 0.8 of the radius, and from k = 0.625 on the radius is
        // full.
        float length = s[6] * k;
        float radius = s[7] * Math.min(1.0f, k * 1.6f);
        // Clear shards use ice. Other shards use blue ice on every third index and packed ice
        // otherwise. The tip is always ice.
        net.minecraft.client.renderer.texture.TextureAtlasSprite body = CrystalMesh.sprite(
            clear ? net.minecraft.world.level.block.Blocks.ICE
                  : (index % 3 == 0 ? net.minecraft.world.level.block.Blocks.BLUE_ICE
                                    : net.minecraft.world.level.block.Blocks.PACKED_ICE));
        net.minecraft.client.renderer.texture.TextureAtlasSprite tip = CrystalMesh.sprite(
            net.minecraft.world.level.block.Blocks.ICE);
        // The seed depends only on the entity id and the shard index, so each shard's mesh comes
        // out the same every frame.
        long seed = entityId * 31L + index;
        poseStack.pushPose();
        poseStack.translate(s[0], s[1], s[2]);
        // This turns local +Y onto the shard direction s[3..5]. Then s[8] degrees of spin is
        // applied about that axis.
        poseStack.mulPose(new org.joml.Quaternionf().rotateTo(new org.joml.Vector3f(0, 1, 0),
            new org.joml.Vector3f(s[3], s[4], s[5])));
        poseStack.mulPose(new org.joml.Quaternionf().rotateY(s[8] * (float) (Math.PI / 180.0)));
        // The vertices are written later by the callback, against the translucent buffer that
        // submit() supplies.
        geometry.submit(poseStack, (pose, vc)
            -> CrystalMesh.emit(pose, vc, body, tip, length, radius, seed, light));
        poseStack.popPose();
    }

    /**
     * Lets draw() submit blocks without knowing the block renderer or the buffers.
     */
    @FunctionalInterface private interface BlockSubmit {
        void submit(PoseStack pose, net.minecraft.world.level.block.Block block, int light);
    }

    /**
     * Lets draw() hand over a pose together with the code that writes shard vertices into it.
     */
    @FunctionalInterface private interface GeometrySubmit {
        void submit(PoseStack pose, GeometryWriter writer);
    }

    @FunctionalInterface private interface GeometryWriter {
        void write(com.mojang.blaze3d.vertex.PoseStack.Pose pose, com.mojang.blaze3d.vertex.VertexConsumer vc);
    }
}
