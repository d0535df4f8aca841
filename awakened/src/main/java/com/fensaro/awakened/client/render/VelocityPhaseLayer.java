package com.fensaro.awakened.client.render;

import com.fensaro.awakened.content.velocity.VelocityPalette;
import com.fensaro.awakened.core.AwId;
import com.fensaro.awakened.core.data.VelocityVisual;
import com.mojang.blaze3d.vertex.PoseStack;
import com.zigythebird.playeranim.accessors.IAvatarAnimationState;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.util.context.ContextKey;

/**
 * Phasing look: two split-phase after-images of a phasing player — the skin body
 * texture displaced a short way to either side, drawn through the emissive
 * translucent pass in the palette's body and hot colours. Skipped in the local
 * first-person pass.
 */
public final class VelocityPhaseLayer extends RenderLayer<AvatarRenderState, PlayerModel> {

    /** Render-state slot carrying the phasing flag and colour. */
    public static final ContextKey<VelocityVisual> VISUAL = new ContextKey<>(AwId.of("velocity_visual"));

    // Tuning: sideways ghost offset range and the vertical jitter around it.
    private static final float OFFSET_MIN = 0.06f;
    private static final float OFFSET_MAX = 0.1f;
    private static final float VERTICAL_JITTER = 0.015f;
    private static final float BODY_ALPHA = 0.35f;
    // Split-phase white-hot stroke: fainter than the body ghost.
    private static final float WHITE_HOT_ALPHA = 0.16f;
    // Flicker timing: ghost offsets re-roll every 2 ticks, roughly one slice in 5
    // is skipped, and slices advance 3 per tick.
    private static final float JITTER_WINDOW_TICKS = 2f;
    private static final int SCANLINE_SKIP_ONE_IN = 5;
    private static final float SCANLINE_SLICES_PER_TICK = 3f;

    // Model scale of the parent player model; offsets are divided by it.
    private static final float MODEL_SCALE = 0.9375f;

    public VelocityPhaseLayer(RenderLayerParent<AvatarRenderState, PlayerModel> parent) {
        super(parent);
    }

    @Override
    public void submit(
            PoseStack poseStack,
            SubmitNodeCollector nodeCollector,
            int packedLight,
            AvatarRenderState renderState,
            float yRot,
            float xRot
    ) {
        VelocityVisual vis = renderState.getRenderData(VISUAL);
        // Nothing is drawn unless the slot holds a visual that is phasing. Invisible players get
        // no ghosts either.
        if (vis == null || !vis.phasing() || renderState.isInvisible) return;

        // Ghosts are also skipped in the animation library's first-person pass, alongside the
        // camera check below.
        if (renderState instanceof IAvatarAnimationState anim && anim.playerAnimLib$isFirstPersonPass()) return;
        // No ghosts for the local player while viewing in first person.
        if (isLocalFirstPerson(renderState.id)) return;

        Identifier texture = renderState.skin.body().texturePath();
        // The ghosts reuse the player's own skin, so each after-image is a tinted copy of the body
        // rather than a separate texture.
        RenderType type = RenderTypes.entityTranslucentEmissive(texture);
        // The entity id seeds the noise, so players phasing side by side flicker out of step with
        // each other.
        drawGhosts(renderState.ageInTicks, renderState.id, VelocityPalette.of(vis.color()), (dx, dy, argb) -> {
            // Push/pop keeps one ghost's offset from leaking into the other ghost or into later
            // layers. The offset is divided by 0.9375, so 0.08 becomes about 0.085.
            poseStack.pushPose();
            // Fold the model scale back into the offset.
            poseStack.translate(dx / MODEL_SCALE, dy / MODEL_SCALE, 0f);
            nodeCollector.submitModel(getParentModel(), renderState, poseStack, type, packedLight,
                    OverlayTexture.NO_OVERLAY, argb, null, 0, null);
            poseStack.popPose();
        });
    }

    /** True when the rendered player is the local player in their own first person. */
    private static boolean isLocalFirstPerson(int entityId) {
        Minecraft mc = Minecraft.getInstance();
        return mc.player != null && mc.player.getId() == entityId && mc.options.getCameraType().isFirstPerson();
    }

    /**
     * The after-image schedule: ghost offsets re-roll every
     * {@link #JITTER_WINDOW_TICKS}, some slices are skipped entirely, and the
     * white-hot stroke sits opposite the body ghost. Deterministic per
     * (seed, time), so every viewer derives the same flicker.
     */
    private static void drawGhosts(float ageInTicks, int seed, VelocityPalette palette, GhostDraw draw) {
        // Slices run three per tick. At age 10.4 the slice is 31, so the skip decision changes
        // several times within one jitter window.
        int slice = (int) (ageInTicks * SCANLINE_SLICES_PER_TICK);
        // A skipped slice drops both ghosts together, which leaves the flicker gaps.
        if (VelocityStreaks.noise(seed, slice, 0x51) * SCANLINE_SKIP_ONE_IN < 1f) return;

        // Age 10.4 gives window 5, so offsets hold steady until age 12.
        int window = (int) (ageInTicks / JITTER_WINDOW_TICKS);
        // The noise picks a point in the offset range. A noise of 0.5 gives 0.08.
        float distance = Mth.lerp(VelocityStreaks.noise(seed, window, 0x11), OFFSET_MIN, OFFSET_MAX);
        float side = VelocityStreaks.noise(seed, window, 0x22) < 0.5f ? 1f : -1f;
        float lift = VelocityStreaks.signed(seed, window, 0x33) * VERTICAL_JITTER;
        // The body ghost's alpha byte is 0xFF × 0.35, which rounds to 89.
        draw.draw(side * distance, lift, VfxColor.argb(Math.round(0xFF * BODY_ALPHA), palette.body()));
        // Mirrored in both axes: opposite side, opposite lift, and an alpha of 41 (0xFF × 0.16).
        draw.draw(-side * distance, -lift, VfxColor.argb(Math.round(0xFF * WHITE_HOT_ALPHA), palette.hot()));
    }

    /** One after-image submission: offset plus its tinted emissive colour. */
    private interface GhostDraw {
        void draw(float dx, float dy, int argb);
    }
}
