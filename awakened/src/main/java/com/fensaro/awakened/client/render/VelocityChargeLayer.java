package com.fensaro.awakened.client.render;

import com.fensaro.awakened.content.velocity.VelocityPalette;
import com.fensaro.awakened.core.data.VelocityVisual;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;

/**
 * The caster's charge, held in the player's <b>right palm</b>.
 *
 * <p>The visuals themselves come from {@link VelocityChargeStatic}; this layer places them in the right-arm
 * palm frame while the player is charging, and also draws them in the first-person pass.
 */
public final class VelocityChargeLayer extends RenderLayer<AvatarRenderState, PlayerModel>
        implements FirstPersonPassLayer {

    public VelocityChargeLayer(
            final RenderLayerParent<AvatarRenderState, PlayerModel> parent) {
        super(parent);
    }

    @Override
    public void submit(final PoseStack pose, final SubmitNodeCollector collector, final int light,
            final AvatarRenderState state, final float bodyRot, final float headPitch) {
        final VelocityVisual visual = state.getRenderData(VelocityPhaseLayer.VISUAL);
        // Nothing is drawn unless the player is visible and charging.
        if (visual == null || !visual.charging() || state.isInvisible) return;

        // The entity id is the seed, so each player's charge keeps its own pattern.
        draw(pose, new VfxDraw.Sink(collector), VelocityPalette.of(visual.color()),
                visual.chargeFraction(), state.ageInTicks, state.id);
    }

    // Drawn in the first-person pass as well while charging.
    @Override public boolean showsInFirstPerson(final AvatarRenderState state) {
        final VelocityVisual visual = state.getRenderData(VelocityPhaseLayer.VISUAL);
        // Shown in first person only while charging.
        return visual != null && visual.charging();
    }

    /** Drop the pose into the right-palm frame and emit the charge. */
    private void draw(final PoseStack pose, final VfxDraw.Sink sink, final VelocityPalette palette,
            final float charge, final float age, final int seed) {
        // Push and pop keep the arm and palm transforms from leaking into later layers.
        pose.pushPose();
        // Follow the right arm's pose, then move into the local palm frame.
        getParentModel().rightArm.translateAndRotate(pose);
        // The palm offset is relative to the arm, so it must follow translateAndRotate.
        VelocityChargeStatic.palm(pose, 1f);
        VelocityChargeStatic.draw(pose, sink, palette, charge, age, seed);
        pose.popPose();
    }

}
