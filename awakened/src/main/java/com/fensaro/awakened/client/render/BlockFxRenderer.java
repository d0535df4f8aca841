package com.fensaro.awakened.client.render;

import com.fensaro.awakened.content.vfx.BlockFxEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.block.ModelBlockRenderer;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;

/**
 * Renders a {@link BlockFxEntity} as a scaled block that grows, heaves and melts over its lifetime, or as a
 * translucent tinted ghost when its alpha is below one, plus an optional additive glow disc.
 */
public final class BlockFxRenderer extends EntityRenderer<BlockFxEntity, BlockFxRenderState> {

    /** How far above the block's top face the second light sample is taken. */
    private static final double LIGHT_ABOVE_TOP = 0.05;
    /** Upward heave distance in blocks. */
    private static final float HEAVE_UP = 0.3F;
    /** How far (blocks) the glow disc reaches past the block's edge. */
    private static final float UNDER_LIGHT_SPREAD = 0.35F;
    /** Peak alpha of the glow disc centre. */
    private static final float UNDER_LIGHT_ALPHA = 150F;
    /** Height of the glow disc above the block's top, so it doesn't z-fight the face. */
    private static final float UNDER_LIGHT_LIFT = 0.02F;
    /** Number of triangles in the glow disc. */
    private static final int UNDER_LIGHT_SEGS = 10;
    /** Margin added around the box when testing whether the camera is inside it. */
    private static final double INSIDE_MARGIN = 0.2;
    /** White tint, no recolouring. */
    private static final int NO_TINT = 0xFFFFFF;

    public BlockFxRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
    }

    @Override
    public BlockFxRenderState createRenderState() {
        return new BlockFxRenderState();
    }

    /** Never frustum-culled; the scaled box can extend well past the entity's own bounds. */
    @Override
    protected boolean affectedByCulling(BlockFxEntity entity) {
        return false;
    }

    @Override
    public void extractRenderState(BlockFxEntity entity, BlockFxRenderState state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        state.blockState = entity.blockState();
        state.sx = entity.scaleX();
        state.sy = entity.scaleY();
        state.sz = entity.scaleZ();
        state.lifetime = entity.lifetime();
        state.yawDeg = entity.yawDeg();
        state.alpha = entity.alpha();
        state.tint = entity.tint();
        state.growTicks = entity.growTicks();
        state.anchorBottom = entity.anchorBottom();
        state.anchorId = entity.anchorId();
        state.delay = entity.delay();
        state.heaveRise = entity.heaveRise();
        state.heaveTilt = entity.heaveTilt();
        state.glowRgb = entity.glowRgb();
        state.glowStrength = entity.glowStrength();
        state.ex = entity.getX();
        state.ey = entity.getY();
        state.ez = entity.getZ();
        state.spinDeg = spin(entity, partialTick);
        state.light = lightAt(entity);
    }

    @Override
    public void submit(BlockFxRenderState state, PoseStack poseStack,
            SubmitNodeCollector collector, CameraRenderState camera) {
        super.submit(state, poseStack, collector, camera);
        // Skips all drawing, glow included, while the camera is within the widened box. Unanchored
        // blocks (anchorId < 0) are never hidden.
        if (cameraInsideModel(camera.pos, state.anchorId, state.ex, state.ey, state.ez,
                state.sx, state.sy, state.sz, state.anchorBottom)) {
            return;
        }
        // Age is counted from the end of the delay. A negative value means the block has not
        // appeared yet, so nothing is submitted.
        float age = state.ageInTicks - state.delay;
        if (age < 0) {
            return;
        }

        // The ghost path takes no grow, melt, heave, spin or glow. It uses only yaw, and k = 1, so
        // it is always drawn at full box size.
        if (state.alpha < 1.0F) {
            int tint = state.tint;
            float a = pulsedAlpha(state.alpha, age, tint);
            // Ghost light is lifted to at least block-light 9 (see liftedLight).
            int light = liftedLight(state.light);
            var blockRenderer = Minecraft.getInstance().getBlockRenderer();
            var model = blockRenderer.getBlockModel(state.blockState);
            poseStack.pushPose();
            applyBox(poseStack, state.yawDeg, 0.0F,
                    state.sx, state.sy, state.sz, 1.0F, state.anchorBottom);
            collector.submitCustomGeometry(poseStack, RenderTypes.translucentMovingBlock(), (pose, vc) -> ModelBlockRenderer.renderModel(
                    pose, ghostConsumer(vc, a, tint), model,
                    1F, 1F, 1F, light, OverlayTexture.NO_OVERLAY));
            poseStack.popPose();
            return;
        }

        float life = visibleLife(age, state.lifetime, state.delay);
        // Spin is added to the static yaw, so a launched block tumbles about the vertical axis
        // only.
        draw(poseStack, life, age, state.yawDeg + state.spinDeg,
                state.sx, state.sy, state.sz, state.growTicks, state.anchorBottom,
                state.heaveRise, state.heaveTilt,
                (pose, packedLight) -> collector.submitBlock(
                        pose, state.blockState, packedLight, OverlayTexture.NO_OVERLAY, 0),
                state.light);
        underLight(poseStack, new VfxDraw.Sink(collector), life, state.sx, state.sy, state.sz, state.heaveRise,
                state.glowRgb, state.glowStrength);
    }

    /** Spin angle for this frame, degrees — zero until launched, then {@link BlockFxEntity#tumble} per tick of flight
     *  (no partial tick once landed). */
    private static float spin(BlockFxEntity entity, float partialTick) {
        if (!entity.launched()) {
            return 0.0F;
        }
        // Example: tumble 12, flightTicks 5, partialTick 0.5 gives 66°. Once landed it gives 60°,
        // with no sub-tick interpolation.
        return entity.tumble() * (entity.flightTicks() + (entity.landed() ? 0 : partialTick));
    }

    /** Brighter of two samples: the block's own position and just above its top face. */
    private static int lightAt(BlockFxEntity entity) {
        int own = LevelRenderer.getLightColor(entity.level(), entity.blockPosition());
        // The top face is y + sy for a bottom-anchored box and y + sy/2 for a centred one, the
        // same spans cameraInsideModel uses.
        double topFace = entity.anchorBottom() ? entity.getY() + entity.scaleY() : entity.getY() + entity.scaleY() * 0.5;
        int top = LevelRenderer.getLightColor(entity.level(),
                BlockPos.containing(entity.getX(), topFace + LIGHT_ABOVE_TOP, entity.getZ()));
        // Taking the maximum keeps the box from lighting darker than the air just above its top
        // face.
        return brighter(own, top);
    }

    /** Per-channel max of two packed lightmap values (block-light low 16 bits, sky-light high 16 bits). */
    private static int brighter(int a, int b) {
        // Channels may come from different samples. Example: a = 0x00F000A0, b = 0x003000F0 gives
        // 0x00F000F0. >>> keeps the sky value unsigned.
        return Math.max(a & 0xFFFF, b & 0xFFFF) | Math.max(a >>> 16, b >>> 16) << 16;
    }

    /** Age as a fraction of the lifetime left after {@code delay}, clamped to [0, 1]. */
    private static float visibleLife(float age, int lifetime, int delay) {
        int visible = lifetime - delay;
        // A lifetime no longer than the delay yields 0 instead of dividing by zero or a negative
        // count.
        return visible <= 0 ? 0.0F : Mth.clamp(age / visible, 0.0F, 1.0F);
    }

    /** Grow, melt and heave (lift/tilt) for one box, then hands the posed stack to {@code submit}. */
    private void draw(PoseStack poseStack, float life, float ageInTicks, float yawDeg,
            float sx, float sy, float sz, int growTicks, boolean anchorBottom,
            float heaveRise, float heaveTilt, BlockSubmit submit, int light) {
        float grow;
        if (growTicks > 0) {
            float t = Mth.clamp(ageInTicks / growTicks, 0.0F, 1.0F);
            // Ease-out: t = 0.5 gives grow 0.75.
            grow = 1.0F - (1.0F - t) * (1.0F - t);
        } else {
            // With no grow time the block starts at 20% size, never zero, and reaches full size
            // after 2 ticks.
            grow = Mth.clamp(ageInTicks / 2.0F, 0.2F, 1.0F);
        }
        // Full size until 80% of life, then linear to zero. Life 0.9 gives melt 0.5.
        float melt = life < 0.8F ? 1.0F : 1.0F - (life - 0.8F) / 0.2F;
        float k = grow * melt;
        // Below 1% size nothing is drawn.
        if (k <= 0.01F) {
            return;
        }
        poseStack.pushPose();
        float roll = 0;
        if (heaveRise != 0 || heaveTilt != 0) {
            float h = heave(life);
            // The lift is translated before applyBox's yaw and scale, so heaveRise is in world
            // blocks. The roll is applied after yaw, so it tilts about the box's own rotated Z.
            poseStack.translate(0, heaveRise * h, 0);
            roll = heaveTilt * h;
        }
        applyBox(poseStack, yawDeg, roll, sx, sy, sz, k, anchorBottom);
        submit.submit(poseStack, light);
        poseStack.popPose();
    }

    /**
     * Additive glow disc just above the block's top: an opaque centre fading to a transparent rim that reaches past
     * the block's edges, with alpha following the heave curve. Only drawn for heaving blocks with a glow colour.
     */
    private static void underLight(PoseStack poseStack, VfxDraw.Sink sink, float life,
            float sx, float sy, float sz, float heaveRise, int rgb, float strength) {
        // The glow needs a colour, a heave and a positive strength. Without a heave its alpha
        // curve would have no meaning.
        if (rgb == 0 || heaveRise == 0 || strength <= 0) {
            return;
        }
        // Strength is capped at 3. Example: heave 1 and strength 2 give 300, which is clamped to
        // 255 below.
        int a = Math.round(UNDER_LIGHT_ALPHA * heave(life) * Math.min(3.0F, strength));
        // Alpha of 2 or less is too faint to be worth the draw.
        if (a <= 2) {
            return;
        }
        int centre = VfxColor.argb(Math.min(255, a), rgb);
        int rim = VfxColor.argb(0, rgb);
        float rx = sx * 0.5F + UNDER_LIGHT_SPREAD;
        float rz = sz * 0.5F + UNDER_LIGHT_SPREAD;
        // The pose stack here carries no box transform, so the disc ignores yaw, heave lift and
        // grow/melt. y is in blocks from the entity origin.
        float y = sy + UNDER_LIGHT_LIFT;
        VfxDraw.additive(poseStack, sink, (pose, vc) -> {
            for (int i = 0; i < UNDER_LIGHT_SEGS; i++) {
                // 6.2832 is roughly 2π, so 10 segments are 36° each.
                float a0 = i * 6.2832F / UNDER_LIGHT_SEGS;
                float a1 = (i + 1) * 6.2832F / UNDER_LIGHT_SEGS;
                VelocityStreaks.tri(pose, vc,
                        0.0F, y, 0.0F, centre,
                        Mth.cos(a0) * rx, y, Mth.sin(a0) * rz, rim,
                        Mth.cos(a1) * rx, y, Mth.sin(a1) * rz, rim, true);
            }
        });
    }

    /** Heave curve: eases out from 0 to 1 over the first 30% of life, then falls back to 0. */
    private static float heave(float life) {
        if (life < 0.3F) {
            float t = life / 0.3F;
            return 1.0F - (1.0F - t) * (1.0F - t);
        }
        // Peak 1 at life 0.3, then falls quadratically. Life 0.65 gives t = 0.5 and heave 0.75.
        // Life 1 gives 0.
        float t = (life - 0.3F) / 0.7F;
        return 1.0F - t * t;
    }

    /**
     * Composes the render pose: optional yaw about Y, optional roll about Z, scale by the box size times {@code k},
     * then translate so the unit block is centred on the origin (or sits on it when {@code anchorBottom}).
     */
    private static void applyBox(PoseStack poseStack, float yawDeg, float rollDeg,
            float sx, float sy, float sz, float k, boolean anchorBottom) {
        if (yawDeg != 0) {
            // Vertices see these in reverse order: centre the unit cube, scale, roll, then yaw.
            poseStack.mulPose(Axis.YP.rotationDegrees(yawDeg));
        }
        if (rollDeg != 0) {
            poseStack.mulPose(Axis.ZP.rotationDegrees(rollDeg));
        }
        poseStack.scale(sx * k, sy * k, sz * k); // (k scales this box's own size for the grow/melt)
        // This translate comes after scale, so −0.5 is half of the scaled box, not half a block.
        poseStack.translate(-0.5, anchorBottom ? 0.0 : -0.5, -0.5); // local cube centred (or base) at origin
    }

    /** Whether the camera is inside this block's box, widened by {@link #INSIDE_MARGIN}; only checked for blocks
     *  with an anchor ({@code anchorId >= 0}). */
    private static boolean cameraInsideModel(Vec3 cam, int anchorId, double ex, double ey, double ez,
            float sx, float sy, float sz, boolean anchorBottom) {
        if (anchorId < 0) {
            return false;
        }
        double hx = sx / 2.0 + INSIDE_MARGIN;
        double hz = sz / 2.0 + INSIDE_MARGIN;
        double yLo = (anchorBottom ? ey : ey - sy / 2.0) - INSIDE_MARGIN;
        double yHi = (anchorBottom ? ey + sy : ey + sy / 2.0) + INSIDE_MARGIN;
        return cam.x >= ex - hx && cam.x <= ex + hx
                && cam.z >= ez - hz && cam.z <= ez + hz
                && cam.y >= yLo && cam.y <= yHi;
    }

    // --- translucent tinted ghost ---

    /** Whether Sodium is loaded, resolved once; selects {@code SodiumGhostFactory} over the plain
     *  {@code GhostVertexConsumer}. */
    private static final boolean SODIUM_PRESENT = ModList.get().isLoaded("sodium");

    private static GhostVertexConsumer ghostConsumer(VertexConsumer inner, float alpha, int tint) {
        // Tint channels are mapped to 0..1 multipliers for the ghost consumer.
        float red = ((tint >> 16) & 0xFF) / 255.0F;
        float green = ((tint >> 8) & 0xFF) / 255.0F;
        float blue = (tint & 0xFF) / 255.0F;
        return SODIUM_PRESENT
                ? SodiumGhostFactory.create(inner, alpha, red, green, blue)
                : new GhostVertexConsumer(inner, alpha, red, green, blue);
    }

    private static float pulsedAlpha(float baseAlpha, float ageInTicks, int tint) {
        // White ghosts pulse between 0.7 and 1.0 of base alpha (period about 39 ticks). Tinted
        // ghosts pulse between 0.5 and 1.0 (period about 20 ticks).
        if (tint == NO_TINT) {
            return baseAlpha * (0.85F + 0.15F * Mth.sin(ageInTicks * 0.16F));
        }
        return baseAlpha * (0.75F + 0.25F * Mth.sin(ageInTicks * 0.31F));
    }

    /** Raises the block-light component to at least 9. */
    private static int liftedLight(int packedLight) {
        return LightTexture.pack(Math.max(LightTexture.block(packedLight), 9), LightTexture.sky(packedLight));
    }

    /** Submits the posed block with the given packed light. */
    @FunctionalInterface
    private interface BlockSubmit {
        void submit(PoseStack poseStack, int packedLight);
    }
}
