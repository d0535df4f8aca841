/*
 * Draws a kinetic projectile as the normal thrown-item sprite and, for visual style 1 only, adds a
 * purple charge effect on top. createRenderState supplies a KineticChargeRenderState so
 * extractRenderState can copy the entity's style and id into it each frame. submit then reads them
 * back and calls drawCharge. drawCharge draws two camera-facing discs whose size and alpha pulse
 * with one breathe value, plus four cubes circling the centre.
 */
package com.fensaro.awakened.client.render;

import com.fensaro.awakened.content.entity.projectile.KineticProjectile;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.ThrownItemRenderer;
import net.minecraft.client.renderer.entity.state.ThrownItemRenderState;
import net.minecraft.client.renderer.state.CameraRenderState;
import net.minecraft.util.Mth;

import org.joml.Vector3f;

/** Renders the kinetic projectile, adding two breathing discs and orbiting cubes for the charged style. */
public final class KineticProjectileRenderer extends ThrownItemRenderer<KineticProjectile> {
    public KineticProjectileRenderer(EntityRendererProvider.Context context) {
        super(context, 1.0F, true);
    }

    @Override
    public ThrownItemRenderState createRenderState() {
        // Returning this subclass is what lets extractRenderState and submit find the style and
        // seed; a state of any other type gets only the plain sprite.
        return new KineticChargeRenderState();
    }

    @Override
    public void extractRenderState(KineticProjectile entity, ThrownItemRenderState state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        if (state instanceof KineticChargeRenderState k) {
            k.style = entity.visualStyle();
            // The entity id is the seed, so each projectile gets its own breathing phase and orbit
            // layout, and these stay the same from frame to frame.
            k.seed = entity.getId();
        }
    }

    @Override
    public void submit(ThrownItemRenderState state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        super.submit(state, poseStack, collector, camera);
        // Only style 1 gets the charge decoration on top of the normal sprite.
        if (!(state instanceof KineticChargeRenderState k) || k.style != 1) return;
        drawCharge(poseStack, new VfxDraw.Sink(collector), k.seed, k.ageInTicks);
    }

    // Charge look: two breathing discs and a few cubes orbiting the centre.
    private static final float DISC_R_OUTER = 0.34f, DISC_R_INNER = 0.22f;
    private static final float DISC_ALPHA = 48f;
    private static final int CUBES = 4;
    private static final float ORBIT_R = 0.27f;
    private static final float CUBE_HALF = 0.045f;
    private static final float SPIN = 0.38f;
    private static final float CUBE_ALPHA = 150f;
    private static final float CENTRE_Y = 0.125f;        // vertical offset of the charge centre

    private static void drawCharge(PoseStack ps, VfxDraw.Sink sink, int seed, float age) {
        VoxelFlameDraw.Palette ladders = KineticComposites.ladders(0x7B2CBF, 0xC77DFF);
        int[] tiers = ladders.base();
        Vector3f[] cam = VoxelFlameDraw.cameraAxes();
        Vector3f right = cam[0], up = cam[1];
        // Only the low 8 bits of the seed offset the phase. The one breathe value scales both disc
        // radii and the disc alpha.
        float breathe = VoxelFlameDraw.breathe(age, seed & 255, 1.6f);
        int aDisc = VfxDraw.ia(DISC_ALPHA * breathe, 1f);
        int aCube = VfxDraw.ia(CUBE_ALPHA, 1f);

        ps.pushPose();
        ps.translate(0, CENTRE_Y, 0);
        VfxDraw.flame(ps, sink, (pose, vc) -> {
            if (aDisc > 1) {
                VoxelFlameDraw.disc(pose, vc, 0, 0, 0, right, up, DISC_R_OUTER * breathe, aDisc,
                        VoxelFlameDraw.gradient(tiers, 0.35f));
                VoxelFlameDraw.disc(pose, vc, 0, 0, 0, right, up, DISC_R_INNER * breathe, aDisc,
                        VoxelFlameDraw.gradient(tiers, 0.8f));
            }
            for (int c = 0; c < CUBES; c++) {
                // Even cubes orbit one way and odd cubes the other, at 0.38 radians per tick from
                // a seeded start angle.
                float phase = VoxelFlameDraw.noise01(seed, c, 1) * 6.2832f + age * SPIN * (c % 2 == 0 ? 1f : -1f);
                // The tilt lies in [-0.8, 0.8] radians and leans each orbit's plane about the x
                // axis. Splitting sin(phase) between y and z keeps every cube 0.27 from the
                // centre.
                float tilt = (VoxelFlameDraw.noise01(seed, c, 2) - 0.5f) * 1.6f;
                float x = Mth.cos(phase) * ORBIT_R;
                float y = Mth.sin(phase) * ORBIT_R * Mth.sin(tilt);
                float z = Mth.sin(phase) * ORBIT_R * Mth.cos(tilt);
                float ang = VoxelFlameDraw.noise01(seed, c, 3) * 6.2832f + age * 0.30f;
                // Even cubes take ladder tier 3 and odd cubes tier 2, so neighbouring cubes
                // alternate in shade.
                VoxelFlameDraw.cube(pose, vc, x, y, z, CUBE_HALF, c % 3, ang, aCube,
                        ladders.pick(seed + c)[3 - (c & 1)]);
            }
        });
        // Popping the pose removes the CENTRE_Y offset, so it does not carry over into later
        // rendering.
        ps.popPose();
    }
}
