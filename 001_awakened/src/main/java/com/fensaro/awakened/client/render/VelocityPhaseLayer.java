/*
 * Renders the phasing afterimages of a Velocity player. While the visual reports phasing, the
 * parent player model is drawn twice more with its skin in a translucent emissive render type,
 * shifted in opposite directions and tinted from the palette. drawGhosts picks the offsets, tints
 * and dropped frames from seeded noise on the entity id and age. It then calls back into a
 * GhostDraw lambda that does the pose-stack and buffer work. The local player is skipped in any
 * first-person view.
 */
package com.fensaro.awakened.client.render;

import com.fensaro.awakened.content.velocity.VelocityPalette;
import com.fensaro.awakened.content.velocity.VelocityVisualState;
import com.fensaro.awakened.core.data.VelocityVisual;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.zigythebird.playeranimcore.api.firstPerson.FirstPersonMode;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * Paints the flickering ghosts of a Velocity player while phasing.
 *
 * <p>The player model is drawn again twice, translucent and emissive: once a
 * little to one side in the palette's body colour, once the same distance to
 * the other side in its hot colour.
 */
public final class VelocityPhaseLayer
        extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {

    /** World units from the true silhouette, per side. */
    private static final float OFFSET_MIN = 0.06f;
    /**
     * drawGhosts lerps between OFFSET_MIN and this, so each ghost sits 0.06 to 0.10 world units
     * off the body.
     */
    private static final float OFFSET_MAX = 0.10f;
    /** The flicker also wavers vertically, and less than it spreads. */
    private static final float VERTICAL_JITTER = 0.015f;
    /** Alpha of the body-coloured ghost. */
    private static final float BODY_ALPHA = 0.35f;
    /** Alpha of the hot-coloured ghost, dimmer than the body one. */
    private static final float WHITE_HOT_ALPHA = 0.16f;
    /** The wander holds steady this long before it snaps somewhere else. */
    private static final float JITTER_WINDOW_TICKS = 2f;
    /** Roughly one slice in this many draws no ghosts. */
    private static final int SCANLINE_SKIP_ONE_IN = 5;
    /** Scanline fault slices per tick. */
    private static final float SCANLINE_SLICES_PER_TICK = 3f;
    /** Offsets are divided by this so they come out in world units. */
    private static final float MODEL_SCALE = 0.9375f;

    public VelocityPhaseLayer(
            RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
        super(parent);
    }

    @Override
    public void render(
            PoseStack poseStack,
            MultiBufferSource buffers,
            int packedLight,
            AbstractClientPlayer player,
            float limbSwing,
            float limbSwingAmount,
            float partialTick,
            float ageInTicks,
            float netHeadYaw,
            float headPitch) {
        VelocityVisual vis = VelocityVisualState.of(player);
        // Only phasing, visible players get ghosts.
        if (!vis.phasing() || player.isInvisible()) {
            return;
        }
        // Skip the local player in first person, where the ghosts would cover
        // the camera.
        if (player == Minecraft.getInstance().player
                && (FirstPersonMode.isFirstPersonPass()
                        || isLocalFirstPerson(player.getId()))) {
            // FirstPersonMode covers the animation library's first-person pass, while
            // isLocalFirstPerson covers the vanilla first-person camera; either one skips.
            return;
        }

        ResourceLocation texture = player.getSkin().texture();
        // One render type is built per frame and shared by both ghosts; using the skin texture
        // keeps them shaped and patterned like the player.
        RenderType type = RenderType.entityTranslucentEmissive(texture);
        drawGhosts(ageInTicks, player.getId(), VelocityPalette.of(vis.color()),
                (dx, dy, argb) -> {
            // Each ghost pushes and pops its own pose, so the second offset starts from the true
            // silhouette and not from the first ghost.
            poseStack.pushPose();
            // Dividing by 0.9375 turns a world-unit offset into model space, so 0.06 becomes
            // 0.064. The shift is along the body's local x and y, so it follows the player's
            // facing.
            poseStack.translate(dx / MODEL_SCALE,
                    dy / MODEL_SCALE, 0f);
            VertexConsumer vc = buffers.getBuffer(type);
            // argb tints the whole model with the ghost's colour and alpha.
            getParentModel().renderToBuffer(poseStack, vc, packedLight,
                    OverlayTexture.NO_OVERLAY, argb);
            poseStack.popPose();
        });
    }

    /** True when this is the local player and the camera is in first person. */
    private static boolean isLocalFirstPerson(int entityId) {
        Minecraft mc = Minecraft.getInstance();
        return mc.player != null && mc.player.getId() == entityId
                && mc.options.getCameraType().isFirstPerson();
    }

    /**
     * The same model geometry drawn twice at mirrored, wandering offsets, or
     * neither at all during a skipped slice.
     */
    private static void drawGhosts(
            float ageInTicks, int seed, VelocityPalette pal, GhostDraw ghost) {
        // Skip some slices entirely.
        int slice = (int) (ageInTicks * SCANLINE_SLICES_PER_TICK);
        // slice is floor(age * 3), so this decision changes three times per tick. A slice is
        // dropped when its noise times 5 is under 1, that is noise below 0.2.
        if (VelocityStreaks.noise(seed, slice, 0x51) * SCANLINE_SKIP_ONE_IN < 1f) {
            return;
        }

        // Offsets hold for a window of ticks.
        int window = (int) (ageInTicks / JITTER_WINDOW_TICKS);
        // Hover between the two, and wander a little vertically.
        float distance = Mth.lerp(VelocityStreaks.noise(seed, window, 0x11),
                OFFSET_MIN, OFFSET_MAX);
        // distance, side and lift are all keyed to window = floor(age / 2): at age 7.5 the window
        // is 3 for ages 6 up to 8, so the ghosts jump only when it changes.
        float side = VelocityStreaks.noise(seed, window, 0x22) < 0.5f ? 1f : -1f;
        // Signed noise times 0.015, much smaller than the 0.06 to 0.10 sideways spread.
        float lift = VelocityStreaks.signed(seed, window, 0x33) * VERTICAL_JITTER;

        // The hot ghost takes the negated offset and lift, mirroring the pair about the
        // silhouette. The alphas round to 89 and 41 of 255.
        ghost.draw(side * distance, lift, VfxColor.argb(Math.round(BODY_ALPHA * 255f), pal.body()));
        ghost.draw(-side * distance, -lift, VfxColor.argb(Math.round(WHITE_HOT_ALPHA * 255f), pal.hot()));
    }

    /** One ghost: offset x/y, baked argb tint. */
    private interface GhostDraw {
        /**
         * Lets drawGhosts choose offsets and tints without touching the pose stack or buffers.
         */
        void draw(float dx, float dy, int argb);
    }
}
