/*
 * Draws a block-shaped effect entity using the block's real model, either as a translucent pulsing
 * ghost or as a solid block under a grow-and-melt envelope. render() bails out when the camera is
 * inside an anchored effect's box or the start delay hasn't passed, samples light once, then takes
 * one of two paths. The ghost path draws at full size through a tinting vertex consumer with
 * lifted light. The solid path computes the visible-life fraction, which drives the grow/melt
 * scale, the heave lift and roll in draw(), and the additive under-light disc; heave() is shared
 * so disc and lift rise and fall together. applyBox() lays out the block in every case.
 */
package com.fensaro.awakened.client.render;

import com.fensaro.awakened.content.vfx.BlockFxEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;

/**
 * Draws a {@link BlockFxEntity} as a block that GROWS in and MELTS away, using the block's own
 * model so it reads with its real textures. Translucent FX draw instead as a pulsing ghost.
 *
 * <p>The box is rotated about Y by the entity's yaw, scaled, and then offset so the model is
 * centred on x/z and either sits on its bottom or is centred vertically.
 */
public final class BlockFxRenderer extends EntityRenderer<BlockFxEntity> {

    /**
     * Taken from the context once; supplies both the single-block draw and the model renderer used
     * for ghosts.
     */
    private final BlockRenderDispatcher blockRenderer;

    /** Light is sampled this far above the FX's top face. */
    private static final double LIGHT_ABOVE_TOP = 0.05;
    private static final float HEAVE_UP = 0.3f;
    /** Ring radius beyond the box's half-size for the under-light, in block units. */
    private static final float UNDER_LIGHT_SPREAD = 0.35f;
    /** Peak alpha of the under-light, 0–255 (~59%); scales with the heave and the strength. */
    private static final float UNDER_LIGHT_ALPHA = 150f;
    /** Local +y gap above the box height for the under-light, in block units. */
    private static final float UNDER_LIGHT_LIFT = 0.02f;
    /**
     * Triangle count for the under-light disc.
     */
    private static final int UNDER_LIGHT_SEGS = 10;
    /** Camera-vs-volume padding, in blocks. */
    private static final double INSIDE_MARGIN = 0.2;
    /**
     * White; pulsedAlpha treats exactly this tint as untinted.
     */
    private static final int NO_TINT = 0xFFFFFF;

    public BlockFxRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.blockRenderer = ctx.getBlockRenderDispatcher();
    }

    @Override
    public ResourceLocation getTextureLocation(BlockFxEntity entity) {
        // No texture of its own: all sprites come from the block model.
        return null;
    }

    /** Never culled: the FX can grow and move well outside its spawn bounding box. */
    @Override
    public boolean shouldRender(BlockFxEntity entity, Frustum frustum,
                                double camX, double camY, double camZ) {
        return true;
    }

    @Override
    public void render(BlockFxEntity entity, float entityYaw, float partialTick,
                       PoseStack poseStack, MultiBufferSource buffers, int packedLight) {
        // Base-class handling, such as a name tag, still runs before the block itself.
        super.render(entity, entityYaw, partialTick, poseStack, buffers, packedLight);

        // Draw nothing while the camera sits inside an anchored FX's box: the near faces would
        // cull away and leave only a half-drawn shell.
        if (cameraInsideModel(Minecraft.getInstance().gameRenderer.getMainCamera().getPosition(),
                entity.anchorId(), entity.getX(), entity.getY(), entity.getZ(),
                entity.scaleX(), entity.scaleY(), entity.scaleZ(), entity.anchorBottom())) return;

        BlockState blockState = entity.blockState();
        int lifetime = entity.lifetime();
        // Age counted from the end of the delay, so it is negative while the effect is still
        // waiting.
        float ageInTicks = entity.tickCount + partialTick - entity.delay();
        if (ageInTicks < 0) return;

        // Sampled once and shared by both paths.
        int light = lightAt(entity);

        // Translucent FX draw as a pulsing ghost at full size, without the grow/melt envelope.
        if (entity.alpha() < 1f) {
            int tint = entity.tint();
            float a = pulsedAlpha(entity.alpha(), ageInTicks, tint);
            poseStack.pushPose();
            // Full size: entity yaw only, no spin, no roll, k of 1.
            applyBox(poseStack, entity.yawDeg(), 0f, entity.scaleX(), entity.scaleY(), entity.scaleZ(), 1f, entity.anchorBottom());
            // Rendered through the ghost consumer with light lifted to a block level of at least
            // 9.
            blockRenderer.getModelRenderer().renderModel(poseStack.last(),
                    ghostConsumer(buffers.getBuffer(RenderType.translucentMovingBlock()), a, tint),
                    blockState, blockRenderer.getBlockModel(blockState), 1f, 1f, 1f,
                    liftedLight(light), OverlayTexture.NO_OVERLAY);
            poseStack.popPose();
            // The ghost path skips the envelope and the under-light.
            return;
        }

        float life = visibleLife(ageInTicks, lifetime, entity.delay());
        // The launch tumble is added onto the yaw rather than applied as a separate rotation.
        float spin = spin(entity, partialTick);
        draw(poseStack, life, ageInTicks, entity.yawDeg() + spin, entity.scaleX(), entity.scaleY(), entity.scaleZ(),
                entity.growTicks(), entity.anchorBottom(), entity.heaveRise(), entity.heaveTilt(),
                (pose, l) -> blockRenderer.renderSingleBlock(blockState, pose, buffers, l, OverlayTexture.NO_OVERLAY), light);
        // Drawn after draw() popped its pose, so the disc sits in entity space without the heave
        // lift or rotation.
        underLight(poseStack, new VfxDraw.Sink(buffers), life,
                entity.scaleX(), entity.scaleY(), entity.scaleZ(), entity.heaveRise(),
                entity.glowRgb(), entity.glowStrength());
    }

    /** Applies the grow/melt envelope and the heave, then submits the block in the resulting box. */
    private void draw(PoseStack poseStack, float life, float ageInTicks, float yawDeg,
                      float sx, float sy, float sz, int growTicks, boolean anchorBottom,
                      float heaveRise, float heaveTilt, BlockSubmit submit, int light) {
        // GROW: ease out over growTicks when set, otherwise a quick 2-tick pop from 20% size.
        // MELT: shrink to nothing over the last 20% of the visible life.
        float grow = growTicks > 0
                ? 1f - (1f - Mth.clamp(ageInTicks / growTicks, 0f, 1f)) * (1f - Mth.clamp(ageInTicks / growTicks, 0f, 1f))
                : Mth.clamp(ageInTicks / 2f, 0.2f, 1f);
        // Example: at life 0.9 melt is 1 - 0.1 / 0.2 = 0.5; at life 1 it reaches 0.
        float melt = (life < 0.8f) ? 1f : 1f - (life - 0.8f) / 0.2f;
        // Example: growTicks 10 at age 5 gives grow 1 - 0.5 × 0.5 = 0.75; without growTicks, age 0
        // starts at the 0.2 floor and age 1 gives 0.5.
        float k = grow * melt;
        // A nearly vanished block is not drawn at all.
        if (k <= 0.01f) return;

        poseStack.pushPose();
        // HEAVE: lift the body and roll it about Z, following the heave envelope.
        float roll = 0f;
        // Heave is only computed when a rise or a tilt is set.
        if (heaveRise != 0f || heaveTilt != 0f) {
            float h = heave(life);
            // Applied before applyBox rotates, so the lift is always straight up whatever the yaw.
            poseStack.translate(0, heaveRise * h, 0);
            roll = heaveTilt * h;
        }
        applyBox(poseStack, yawDeg, roll, sx, sy, sz, k, anchorBottom);
        submit.submit(poseStack, light);
        poseStack.popPose();
    }

    /** Heave envelope over the visible life: eases out up to 1 by 30% of it, then falls back to 0 at the end. */
    private static float heave(float life) {
        // Rise phase: life 0.15 gives t 0.5 and 0.75; life 0.3 reaches 1, where the fall phase
        // picks up continuously.
        if (life < 0.3f) {
            float t = life / 0.3f;
            return 1f - (1f - t) * (1f - t);
        }
        // Fall phase: life 0.65 gives t 0.5 and 0.75; life 1 gives 0.
        float t = (life - 0.3f) / 0.7f;
        return 1f - t * t;
    }

    /** Light at the brighter of the FX's own cell and the cell just above its top face. */
    private static int lightAt(BlockFxEntity entity) {
        int own = LevelRenderer.getLightColor(entity.level(), entity.blockPosition());
        // The top face depends on the anchor mode, matching the layout applyBox() uses.
        double topFace = entity.anchorBottom() ? entity.getY() + entity.scaleY()
                : entity.getY() + entity.scaleY() * 0.5;
        int top = LevelRenderer.getLightColor(entity.level(),
                BlockPos.containing(entity.getX(), topFace + LIGHT_ABOVE_TOP, entity.getZ()));
        // Taking the brighter keeps a block that fills its own cell from rendering dark.
        return brighter(own, top);
    }

    /** Per-channel max of two packed light colours ({@code block | sky << 16}). */
    private static int brighter(int a, int b) {
        // Block light sits in the low 16 bits and sky light in the high bits; each half is maxed
        // separately, so a bright-sky cell and a bright-block cell combine into both.
        return Math.max(a & 0xFFFF, b & 0xFFFF) | (Math.max(a >>> 16, b >>> 16) << 16);
    }

    /** A coloured additive disc just above the box height that fades to transparent at its rim, following the
     *  heave envelope. Drawn only for a heaving FX with a glow colour and a positive strength. */
    private static void underLight(PoseStack poseStack, VfxDraw.Sink sink, float life,
                                   float sx, float sy, float sz, float heaveRise, int rgb, float strength) {
        // Needs all three: a colour, a heave rise and a positive strength.
        if (rgb == 0 || heaveRise == 0f || strength <= 0f) return;
        // Strength is capped at 3. At peak heave, strength 1 gives 150; strength 3 gives 450,
        // clamped to 255 below.
        int a = Math.round(UNDER_LIGHT_ALPHA * heave(life) * Math.min(3f, strength));
        // Alphas of 2 or less are too faint to be worth drawing.
        if (a <= 2) return;
        int centre = VfxColor.argb(Math.min(255, a), rgb);
        // Transparent rim, so each triangle fades from the centre outward.
        int rim = VfxColor.argb(0, rgb);
        // Half the box plus the spread: a 1-block-wide box gives a radius of 0.85.
        float rx = sx * 0.5f + UNDER_LIGHT_SPREAD;
        float rz = sz * 0.5f + UNDER_LIGHT_SPREAD;
        float y = sy + UNDER_LIGHT_LIFT;
        VfxDraw.additive(poseStack, sink, (pose, vc) -> {
            for (int i = 0; i < UNDER_LIGHT_SEGS; i++) {
                // 6.2832 spans a full turn, so ten slices of about 36° each.
                float a0 = i * 6.2832f / UNDER_LIGHT_SEGS, a1 = (i + 1) * 6.2832f / UNDER_LIGHT_SEGS;
                VelocityStreaks.tri(pose, vc, 0f, y, 0f, centre,
                        Mth.cos(a0) * rx, y, Mth.sin(a0) * rz, rim,
                        Mth.cos(a1) * rx, y, Mth.sin(a1) * rz, rim, true);
            }
        });
    }

    /** The launch tumble in degrees: spin per flight tick, not interpolated once landed, zero before launch. */
    private static float spin(BlockFxEntity entity, float partialTick) {
        if (!entity.launched()) return 0f;
        // Example: tumble 12 per tick after 5 flight ticks at partial 0.5 gives 66°. Once landed,
        // the partial tick is dropped so the angle holds still.
        return entity.tumble() * (entity.flightTicks() + (entity.landed() ? 0f : partialTick));
    }

    /** The visible-life fraction the envelope keys on: 0→1 across the lifetime after the delay. */
    private static float visibleLife(float age, int lifetime, int delay) {
        // Age is already counted from the end of the delay, so it is divided by the lifetime left
        // after it: lifetime 40, delay 10, age 15 gives 0.5.
        int visible = lifetime - delay;
        // A non-positive visible span pins life at 0, holding the envelope at its start.
        return visible <= 0 ? 0f : Mth.clamp(age / visible, 0f, 1f);
    }

    /**
     * Applied last in code, the translate acts first on vertices: the unit block is centred on x/z
     * and either rests on the origin or is centred on it vertically, then scaled by size × k, then
     * rolled and yawed.
     */
    private static void applyBox(PoseStack poseStack, float yawDeg, float rollDeg, float sx, float sy, float sz,
                                 float k, boolean anchorBottom) {
        if (yawDeg != 0f) poseStack.mulPose(Axis.YP.rotationDegrees(yawDeg));
        if (rollDeg != 0f) poseStack.mulPose(Axis.ZP.rotationDegrees(rollDeg));
        poseStack.scale(sx * k, sy * k, sz * k);
        poseStack.translate(-0.5, anchorBottom ? 0.0 : -0.5, -0.5);
    }

    private static boolean cameraInsideModel(Vec3 cam, int anchorId, double ex, double ey, double ez,
                                             float sx, float sy, float sz, boolean anchorBottom) {
        // Effects with a negative anchor id are never hidden by this test.
        if (anchorId < 0) return false;
        // An axis-aligned box padded by INSIDE_MARGIN, using the same bottom or centre anchoring
        // as applyBox().
        double hx = sx / 2.0 + INSIDE_MARGIN, hz = sz / 2.0 + INSIDE_MARGIN;
        double yLo = (anchorBottom ? ey : ey - sy / 2.0) - INSIDE_MARGIN;
        double yHi = (anchorBottom ? ey + sy : ey + sy / 2.0) + INSIDE_MARGIN;
        return cam.x >= ex - hx && cam.x <= ex + hx && cam.z >= ez - hz && cam.z <= ez + hz
                && cam.y >= yLo && cam.y <= yHi;
    }

    /**
     * Lets draw() apply the envelope without knowing how the block itself is submitted.
     */
    @FunctionalInterface
    private interface BlockSubmit {
        void submit(PoseStack pose, int light);
    }

    /** Whether Sodium is loaded; selects the Sodium-specific ghost consumer. */
    private static final boolean SODIUM_PRESENT = ModList.get().isLoaded("sodium");

    /** The ghost body's consumer, tinted by {@code tint}; a Sodium-specific one when Sodium is loaded. */
    private static GhostVertexConsumer ghostConsumer(VertexConsumer inner, float alpha, int tint) {
        // Tint unpacked to 0–1 channels: 0xFFFFFF gives 1, 1, 1.
        float r = ((tint >> 16) & 0xFF) / 255f;
        float g = ((tint >> 8) & 0xFF) / 255f;
        float b = (tint & 0xFF) / 255f;
        // SODIUM_PRESENT is read once at class load, so the choice is fixed for the session.
        return SODIUM_PRESENT
                ? SodiumGhostFactory.create(inner, alpha, r, g, b)
                : new GhostVertexConsumer(inner, alpha, r, g, b);
    }

    /** The authored alpha modulated by a sine pulse: gentle for untinted ghosts, stronger and faster for tinted ones. */
    private static float pulsedAlpha(float cap, float ageInTicks, int rgb) {
        // Untinted ghosts swing between 70% and 100% of the cap, tinted ones between 50% and 100%;
        // a cap of 0.6 untinted ranges about 0.42 to 0.6.
        return rgb == NO_TINT
                ? cap * (0.85f + 0.15f * Mth.sin(ageInTicks * 0.16f))
                : cap * (0.75f + 0.25f * Mth.sin(ageInTicks * 0.31f));
    }

    /** Raises block light to at least 9 while keeping the sky level. */
    private static int liftedLight(int packedLight) {
        // Example: block 3 with sky 15 becomes block 9 with sky 15; brighter block light passes
        // unchanged.
        return LightTexture.pack(Math.max(LightTexture.block(packedLight), 9), LightTexture.sky(packedLight));
    }
}
