/*
 * Draws the Velocity charge effect on a player's body. Each frame render reads the player's
 * VelocityVisual and returns unless it is charging and the player is visible. It then moves the
 * pose stack to the right arm's palm and hands it to VelocityChargeStatic with the palette, charge
 * fraction, age and entity id. Through FirstPersonPassLayer it also asks to run in a first-person
 * pass whenever the player is charging.
 */
package com.fensaro.awakened.client.render;

import com.fensaro.awakened.content.velocity.VelocityPalette;
import com.fensaro.awakened.content.velocity.VelocityVisualState;
import com.fensaro.awakened.core.data.VelocityVisual;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;

/**
 * Layers the Velocity charge effect over the third-person body, anchored at
 * the right hand.
 */
public final class VelocityChargeLayer
        extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>>
        implements FirstPersonPassLayer {

    public VelocityChargeLayer(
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
        if (!vis.charging() || player.isInvisible()) {
            return;
        }
        // Age adds partialTick to tickCount so the effect moves between ticks. The entity id is
        // the same seed VelocityFirstPersonCharge passes for that player.
        draw(
                poseStack,
                new VfxDraw.Sink(buffers),
                VelocityPalette.of(vis.color()),
                vis.chargeFraction(),
                player.tickCount + partialTick,
                player.getId());
    }

    /** Also drawn in the first-person pass while charging. */
    @Override
    public boolean showsInFirstPerson(AbstractClientPlayer player) {
        return VelocityVisualState.of(player).charging();
    }

    private void draw(
            PoseStack ps,
            VfxDraw.Sink sink,
            VelocityPalette palette,
            float charge,
            float age,
            int seed) {
        // The push/pop pair keeps the arm and palm transforms out of layers drawn after this one.
        ps.pushPose();
        // Anchor the charge to the right arm's palm.
        ((PlayerModel<?>) getParentModel()).rightArm.translateAndRotate(ps);
        // Side 1.0 selects the right-hand palm; the first-person path passes -1 for a left main
        // arm.
        VelocityChargeStatic.palm(ps, 1.0f);
        VelocityChargeStatic.draw(ps, sink, palette, charge, age, seed);
        ps.popPose();
    }
}
