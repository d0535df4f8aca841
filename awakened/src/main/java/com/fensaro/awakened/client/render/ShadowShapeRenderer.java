/*
 * Draws shadow shapes as generated geometry and picks one of three looks from the shape kind:
 * stacked pulsing rings for coils, a sphere with a darker inner core for spheres, and layered flat
 * discs for any other kind. extractRenderState copies the entity's parameters and an interpolated
 * age, and submit hands them to draw. draw emits a painted pass followed by an additive glow pass.
 */
package com.fensaro.awakened.client.render;

import com.fensaro.awakened.content.shadow.ShadowShapeEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.state.CameraRenderState;

public final class ShadowShapeRenderer extends EntityRenderer<ShadowShapeEntity, ShadowShapeRenderState> {

    private static final int VIOLET     = 0x9B6BFF;
    private static final int VIOLET_HOT = 0xCBA8FF;

    public ShadowShapeRenderer(EntityRendererProvider.Context ctx) { super(ctx); }

    @Override
    public ShadowShapeRenderState createRenderState() { return new ShadowShapeRenderState(); }

    @Override
    protected boolean affectedByCulling(ShadowShapeEntity entity) { return false; }

    @Override
    public void extractRenderState(ShadowShapeEntity entity, ShadowShapeRenderState state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        state.shape = entity.shape();
        state.radius = entity.radius();
        state.color = entity.color();
        state.alpha = entity.alpha();
        state.height = entity.height();
        state.age = entity.tickCount + partialTick;
    }

    @Override
    public void submit(ShadowShapeRenderState state, PoseStack poseStack,
                       SubmitNodeCollector collector, CameraRenderState camera) {
        super.submit(state, poseStack, collector, camera);
        draw(state.shape, state.radius, state.color, state.alpha, state.height, state.age,
                poseStack, new VfxDraw.Sink(collector));
    }

    private void draw(ShadowShapeEntity.Shape shape, float radius, int color, int alpha, float height,
                      float age, PoseStack poseStack, VfxDraw.Sink sink) {
        // Shapes with a radius of 0.01 or less, or an alpha of 1 or less, emit nothing.
        if (radius <= 0.01F || alpha <= 1) return;

        int body = (Math.min(255, alpha) << 24) | (color & 0xFFFFFF);
        // The core raises alpha by 20% and darkens the RGB to 55%. For example, alpha 150 with
        // colour 0x8A4FFF gives a core of 0xB44B2B8C.
        int core = (Math.min(255, (int) (alpha * 1.2F)) << 24) | shade(color, 0.55F);
        int glow = 0x5A9B6BFF;
        float r = radius;

        if (shape == ShadowShapeEntity.Shape.COILS) {
            float h = Math.max(0.6F, height);
            // Coils tighten over the first 10 ticks. At age 5, cinch is 0.5 and the ring radius
            // shrinks by 11%; from age 10 on, it stays 22% smaller.
            float cinch = Math.min(1F, age / 10F);
            float rr = r * (1F - 0.22F * cinch);
            float bandW = Math.max(0.05F, r * 0.16F);
            int bands = 5;
            float ageT = age;
            int noose = 0xAACBA8FF;
            VfxDraw.custom(poseStack, sink, FxLayer.PAINT, (pose, vc) -> {
                for (int i = 0; i < bands; i++) {
                    // The bands are spaced evenly from -h/2 to +h/2, so with h = 1 they sit at
                    // -0.5, -0.25, 0, 0.25 and 0.5. The divisor bands - 1 needs at least two
                    // bands.
                    float y = -h * 0.5F + h * ((float) i / (bands - 1));
                    // Each band's radius swings by up to 5%, with a phase offset of i, so
                    // neighbouring rings pulse out of step.
                    float pulse = 1F + 0.05F * (float) Math.sin(ageT * 0.3 + i);
                    float br = rr * pulse;
                    VfxGeometry.ring(pose, vc, y, Math.max(0.02F, br - bandW), br + bandW, 28, body);
                }
            });
            VfxDraw.additive(poseStack, sink, (pose, vc) -> {
                for (int i = 0; i < bands; i++) {
                    float y = -h * 0.5F + h * ((float) i / (bands - 1));
                    // The glow rings use the cinched radius without the pulse, and they reach
                    // further outward (1.4 band widths) than inward (0.4).
                    VfxGeometry.ring(pose, vc, y, rr - bandW * 0.4F, rr + bandW * 1.4F, 28, glow);
                }
                VfxGeometry.ring(pose, vc, h * 0.28F, rr * 0.85F, rr * 1.2F, 28, noose);
            });
            return;
        }

        VfxDraw.custom(poseStack, sink, FxLayer.PAINT, (pose, vc) -> {
            if (shape == ShadowShapeEntity.Shape.SPHERE) {
                VfxGeometry.sphere(pose, vc, 0F, r, 12, 18, body);
                VfxGeometry.sphere(pose, vc, 0F, r * 0.6F, 10, 14, core);
            } else {
                VfxGeometry.disc(pose, vc, 0.02F, r, 48, body);
                VfxGeometry.disc(pose, vc, 0.03F, r * 0.7F, 40, body);
                VfxGeometry.disc(pose, vc, 0.04F, r * 0.4F, 32, core);
            }
        });
        VfxDraw.additive(poseStack, sink, (pose, vc) -> {
            if (shape == ShadowShapeEntity.Shape.SPHERE) {
                VfxGeometry.sphere(pose, vc, 0F, r * 1.05F, 12, 16, glow);
            } else {
                VfxGeometry.ring(pose, vc, 0.06F, r * 0.85F, r * 1.02F, 48, glow);
            }
        });
    }

    /**
     * Scales each RGB channel by f with truncation, so any bits above the low 24 are dropped.
     */
    private static int shade(int rgb, float f) {
        int r = (int) (((rgb >> 16) & 0xFF) * f);
        int g = (int) (((rgb >> 8) & 0xFF) * f);
        int b = (int) ((rgb & 0xFF) * f);
        return (r << 16) | (g << 8) | b;
    }
}
