/*
 * Draws a shadow bolt from generated geometry rather than from a model. extractRenderState copies
 * the crescent flag, size and rotation into the state, and submit passes them to draw, which emits
 * a painted pass and then an additive glow pass. Culling is turned off, so the bolt is drawn even
 * when its bounding box is out of view.
 */
package com.fensaro.awakened.client.render;

import com.fensaro.awakened.content.shadow.ShadowBolt;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.state.CameraRenderState;

public final class ShadowBoltRenderer extends EntityRenderer<ShadowBolt, ShadowBoltRenderState> {

    private static final int DARK     = 0x0C0814;
    private static final int EDGE     = 0x9B6BFF;
    private static final float ARC_DEG = 150.0F;

    public ShadowBoltRenderer(EntityRendererProvider.Context context) { super(context); }

    @Override
    public ShadowBoltRenderState createRenderState() { return new ShadowBoltRenderState(); }

    @Override
    protected boolean affectedByCulling(ShadowBolt entity) { return false; }

    @Override
    public void extractRenderState(ShadowBolt entity, ShadowBoltRenderState state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        state.crescent = entity.isCrescent();
        state.size = entity.size();
        state.yaw = entity.getYRot();
        state.pitch = entity.getXRot();
    }

    @Override
    public void submit(ShadowBoltRenderState state, PoseStack poseStack,
                       SubmitNodeCollector collector, CameraRenderState camera) {
        super.submit(state, poseStack, collector, camera);
        draw(state.crescent, state.size, state.yaw, state.pitch, poseStack, new VfxDraw.Sink(collector));
    }

    private void draw(boolean crescent, float size, float yaw, float pitch,
                      PoseStack poseStack, VfxDraw.Sink sink) {
        if (!crescent) {
            // The orb radius never falls below 0.3, so a zero or tiny size still gives a visible
            // orb.
            float r = Math.max(0.3F, size);
            int orbBody = 0xE10C0814;      // near-black violet body
            int orbGlow = 0x5A9B6BFF;      // violet corona
            VfxDraw.custom(poseStack, sink, FxLayer.PAINT,
                    (pose, vc) -> VfxGeometry.sphere(pose, vc, 0F, r, 12, 16, orbBody));
            // The corona is 6% wider than the body, so the additive shell wraps the body instead
            // of coinciding with it.
            VfxDraw.additive(poseStack, sink,
                    (pose, vc) -> VfxGeometry.sphere(pose, vc, 0F, r * 1.06F, 10, 14, orbGlow));
            return;
        }

        // Crescents use a larger radius: a size of 0.5 gives max(0.7, 0.85) = 0.85 and a thickness
        // of about 0.47, and any size below about 0.41 clamps to 0.7.
        float radius = Math.max(0.7F, size * 1.7F);
        float thick  = radius * 0.55F;

        // dark crescent body
        int dark = 0xD20C0814;
        // bright violet rim
        int edge = 0xB49B6BFF;

        // The yaw, the pitch and a fixed 45° roll stay between push and pop, so they do not carry
        // over to later draws on the same pose stack.
        poseStack.pushPose();
        poseStack.mulPose(Axis.YP.rotationDegrees(-yaw));
        poseStack.mulPose(Axis.XP.rotationDegrees(-pitch));
        poseStack.mulPose(Axis.ZP.rotationDegrees(45F));

        VfxDraw.custom(poseStack, sink, FxLayer.PAINT,
                (pose, vc) -> VfxGeometry.crescent(pose, vc, radius, thick, ARC_DEG, 22, dark));
        VfxDraw.additive(poseStack, sink,
                (pose, vc) -> VfxGeometry.crescent(pose, vc, radius, thick * 0.35F, ARC_DEG, 22, edge));

        poseStack.popPose();
    }
}
