/*
 * Draws kinetic projectiles as their thrown item, and adds a charge effect when visualStyle is 1.
 * The effect has two camera-facing discs that pulse with a breathe factor, plus four small cubes
 * orbiting on tilted circles. Colours come from a purple palette, and all geometry goes through
 * VfxDraw.flame into one sink.
 */
package com.fensaro.awakened.client.render;

import com.fensaro.awakened.content.entity.projectile.KineticProjectile;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.ThrownItemRenderer;
import net.minecraft.util.Mth;

import org.joml.Vector3f;

/**
 * Kinetic projectiles drawn as their item, with an extra charge effect (a breathing disc and orbiting
 * cubes) for the charged visual style.
 */
public final class KineticProjectileRenderer extends ThrownItemRenderer<KineticProjectile> {
    // The camera-facing disc: outer and inner radius, base alpha.
    // @formatter:off
    private static final float DISC_R_OUTER = 0.34f, DISC_R_INNER = 0.22f, DISC_ALPHA = 48f;
    // The orbiting cubes.
    // @formatter:on
    private static final int CUBES = 4;
    private static final float ORBIT_R = 0.27f, CUBE_HALF = 0.045f, SPIN = 0.38f, CUBE_ALPHA = 150f;
    private static final float CENTRE_Y = 0.125f;           // height of the effect's centre

    public KineticProjectileRenderer(EntityRendererProvider.Context context) {
        // Item scale 1.0 with full-bright lighting.
        super(context, 1.0f, true);
    }

    @Override
    public void render(KineticProjectile entity, float entityYaw, float partialTick, PoseStack poseStack,
                       MultiBufferSource buffers, int packedLight) {
        super.render(entity, entityYaw, partialTick, poseStack, buffers, packedLight);

        if (entity.visualStyle() == 1) {
            drawCharge(poseStack, new VfxDraw.Sink(buffers), entity.getId(),
                    entity.tickCount + partialTick);
        }
    }

    /** The charge effect: two nested breathing discs and cubes orbiting the centre on tilted paths. */
    private static void drawCharge(PoseStack poseStack, VfxDraw.Sink sink, int seed, float age) {
        // Builds a palette from two purple tones; base() supplies the disc gradient tiers.
        VoxelFlameDraw.Palette ladders = KineticComposites.ladders(0x7B2CBF, 0xC77DFF);
        int[] tiers = ladders.base();
        // The camera's right and up axes keep the discs facing the viewer.
        Vector3f[] cam = VoxelFlameDraw.cameraAxes();
        Vector3f right = cam[0], up = cam[1];   // camera-facing axes for the discs
        float breathe = VoxelFlameDraw.breathe(age, seed & 0xFF, 1.6f);
        // The disc alpha pulses with breathe, while the cube alpha stays fixed.
        int aDisc = VfxDraw.ia(DISC_ALPHA * breathe, 1f);
        int aCube = VfxDraw.ia(CUBE_ALPHA, 1f);

        poseStack.pushPose();
        poseStack.translate(0f, CENTRE_Y, 0f);
        VfxDraw.flame(poseStack, sink, (pose, vc) -> {
            if (aDisc > 1) {        // skip the discs once they are nearly invisible
                VoxelFlameDraw.disc(pose, vc, 0f, 0f, 0f, right, up, DISC_R_OUTER * breathe,
                        aDisc, VoxelFlameDraw.gradient(tiers, 0.35f));
                VoxelFlameDraw.disc(pose, vc, 0f, 0f, 0f, right, up, DISC_R_INNER * breathe,
                        aDisc, VoxelFlameDraw.gradient(tiers, 0.8f));
            }
            for (int c = 0; c < CUBES; c++) {           // alternate cubes orbit in opposite directions
                // A seeded start angle in [0, 2π) plus age × SPIN, with the sign alternating so
                // neighbouring cubes orbit in opposite directions.
                float phase = VoxelFlameDraw.noise01(seed, c, 1) * 6.2832f + age * SPIN * (c % 2 == 0 ? 1f : -1f);
                // A seeded tilt in [−0.8, 0.8] radians for each cube's orbit plane.
                float tilt = (VoxelFlameDraw.noise01(seed, c, 2) - 0.5f) * 1.6f;
                // Together with the next two lines this traces a circle of radius ORBIT_R whose
                // plane is tilted about X by tilt, since sin² + cos² keeps the length fixed.
                float x = Mth.cos(phase) * ORBIT_R;
                float y = Mth.sin(phase) * ORBIT_R * Mth.sin(tilt);
                float z = Mth.sin(phase) * ORBIT_R * Mth.cos(tilt);
                float ang = VoxelFlameDraw.noise01(seed, c, 3) * 6.2832f + age * 0.3f;
                VoxelFlameDraw.cube(pose, vc, x, y, z, CUBE_HALF, c % 3, ang, aCube,
                        // Neighbouring cubes take alternating shades of their picked ladder.
                        ladders.pick(seed + c)[3 - (c & 1)]);
            }
        });
        poseStack.popPose();
    }

}
