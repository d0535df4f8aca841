/*
 * Renders a KineticProjectile as a spinning crystal javelin. render reads the velocity, age, id
 * and light and passes them to draw with a submitter that writes into the translucent moving-block
 * buffer. draw turns local +Y to the velocity, spins about that axis, pulls the shape back by
 * TAIL, and submits one full-opacity javelin followed by two fainter ghosts further back. Each
 * javelin emits its head through CrystalMesh, then flips half a turn to emit the short butt.
 */
package com.fensaro.awakened.client.render;

import com.fensaro.awakened.content.entity.projectile.KineticProjectile;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * The ice javelin: a spinning crystal shard of packed ice with an ice tip, pointed along its velocity
 * and trailed by two fainter ghost copies.
 */
public final class IceShardRenderer extends EntityRenderer<KineticProjectile> {
    /**
     * The head's length, radius and point position, passed straight to CrystalMesh.emit.
     */
    private static final float LENGTH = 3.4f;
    private static final float RADIUS = 0.1f;
    private static final float POINT_AT = 0.6f;
    // The short butt end, drawn flipped behind the head.
    private static final float BUTT_LENGTH = 0.45f;
    private static final float BUTT_POINT_AT = 0.3f;
    /** How far the javelin is pulled back behind the entity position. */
    private static final float TAIL = 2.2f;

    public IceShardRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
    }

    /** No texture: the shard is drawn from block sprites. */
    @Override
    public ResourceLocation getTextureLocation(KineticProjectile entity) {
        // Nothing here reads this texture; the sprites come from CrystalMesh.
        return null;
    }

    @Override
    public boolean shouldRender(KineticProjectile entity, Frustum frustum, double camX, double camY, double camZ) {
        // Skips the frustum test, so the shard is never culled by it.
        return true;
    }

    @Override
    public void render(KineticProjectile entity, float entityYaw, float partialTick, PoseStack poseStack,
                       MultiBufferSource buffers, int packedLight) {
        super.render(entity, entityYaw, partialTick, poseStack, buffers, packedLight);
        Vec3 v = entity.getDeltaMovement();
        // Light is sampled at the entity's block position and shared by every copy.
        draw(poseStack, new Vector3f((float) v.x, (float) v.y, (float) v.z), entity.tickCount + partialTick,
                entity.getId(), LevelRenderer.getLightColor(entity.level(), entity.blockPosition()),
                (pose, writer) -> writer.write(pose.last(), buffers.getBuffer(RenderType.translucentMovingBlock())));
    }

    /** Ghost copies: {distance back, alpha}. */
    private static final float[][] GHOSTS = {{0.9f, 110f}, {1.8f, 55f}};

    private static void draw(PoseStack poseStack, Vector3f velocity, float ageInTicks, int seed, int light,
            GeometrySubmit geometry) {
        poseStack.pushPose();
        // Point the long axis along the flight direction, then spin around it.
        if (velocity.lengthSquared() > 1e-6f) {
            poseStack.mulPose(new Quaternionf()
                    .rotateTo(new Vector3f(0f, 1f, 0f), new Vector3f(velocity).normalize()));
        }
        // Applied after the alignment, so it spins about the shard's own long axis, about 0.35 rad
        // per tick, one turn in roughly 18 ticks.
        poseStack.mulPose(new Quaternionf().rotateY(ageInTicks * 0.35f));
        // Moves along the aligned axis, so the javelin trails behind the entity position.
        poseStack.translate(0f, -TAIL, 0f);
        TextureAtlasSprite body = CrystalMesh.sprite(Blocks.PACKED_ICE);
        TextureAtlasSprite tip = CrystalMesh.sprite(Blocks.ICE);
        geometry.submit(poseStack, (pose, vc) -> {
            javelin(pose, vc, body, tip, seed, light, 255, 0f);
            for (float[] ghost : GHOSTS) {
                javelin(pose, vc, body, tip, seed, light, (int) ghost[1], ghost[0]);
            }
        });
        poseStack.popPose();
    }

    /** One javelin, moved {@code back} along its axis: the head, then the butt flipped half a turn. */
    private static void javelin(PoseStack.Pose base, VertexConsumer vc, TextureAtlasSprite body, TextureAtlasSprite tip,
            int seed, int light, int alpha, float back) {
        // A fresh stack copied from the base, so this copy's moves don't shift the shared pose
        // used by the other copies.
        PoseStack local = new PoseStack();
        local.last().pose().set(base.pose());
        local.last().normal().set(base.normal());
        local.translate(0f, -back, 0f);
        CrystalMesh.emit(local.last(), vc, body, tip, LENGTH, RADIUS, POINT_AT, seed, light, alpha);
        // Half a turn about Z flips Y, so the butt extends in the opposite direction from the
        // head.
        local.mulPose(new Quaternionf().rotateZ((float) Math.PI));
        CrystalMesh.emit(local.last(), vc, body, tip, BUTT_LENGTH, RADIUS, BUTT_POINT_AT, seed, light, alpha);
    }

    @FunctionalInterface
    private interface GeometryWriter {
        void write(PoseStack.Pose pose, VertexConsumer consumer);
    }

    @FunctionalInterface
    private interface GeometrySubmit {
        void submit(PoseStack poseStack, GeometryWriter writer);
    }
}
