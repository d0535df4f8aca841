/*
 * Draws every ShadowShapeEntity from its shape, radius, colour, alpha, height and age. render
 * passes these to draw, which derives a body colour and a darker, denser core colour. It then
 * emits one paint pass and one additive pass each frame through a new VfxDraw.Sink. For COILS, the
 * rings are built inside two lambdas that capture the derived sizes. The other shapes branch again
 * inside each lambda, between SPHERE and the flat disc stack.
 */
package com.fensaro.awakened.client.render;

import com.fensaro.awakened.content.shadow.ShadowShapeEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

/** The one renderer for every shadow shape: a flat stack of dark discs with
 *  an additive violet glow ring; a dark sphere with a denser core and an
 *  additive glowing hull; or COILS — five breathing bands stacked over the
 *  shape's height that cinch inward over time, with additive glow rings and
 *  a noose ring near the top. Uses untextured VFX formats via
 *  {@link VfxDraw}, so no texture. */
public final class ShadowShapeRenderer extends EntityRenderer<ShadowShapeEntity> {

    private static final int VIOLET = 0x9B6BFF;
    private static final int VIOLET_HOT = 0xCBA8FF;

    public ShadowShapeRenderer(final EntityRendererProvider.Context ctx) {
        super(ctx); // no shadow blob
    }

    @Override
    public ResourceLocation getTextureLocation(final ShadowShapeEntity entity) {
        return null;
    }

    @Override
    public boolean shouldRender(final ShadowShapeEntity entity,
                                final Frustum frustum, final double camX, final double camY, final double camZ) {
        // Frustum culling is skipped; the shape draws whenever its entity renders.
        return true;
    }

    @Override
    public void render(final ShadowShapeEntity entity, final float entityYaw,
                       final float partialTick, final PoseStack poseStack, final MultiBufferSource buffers,
                       final int packedLight) {
        super.render(entity, entityYaw, partialTick, poseStack, buffers, packedLight);
        draw(entity.shape(), entity.radius(), entity.color(), entity.alpha(), entity.height(),
                entity.tickCount + partialTick, poseStack, new VfxDraw.Sink(buffers));
    }

    /** Draws the shape at its current radius. {@code alpha} is the body
     *  opacity (the core is drawn 20% denser); {@code height} sets how tall
     *  the coils stand. Nothing is drawn for a near-zero radius or alpha. */
    private void draw(final ShadowShapeEntity.Shape shape, final float radius,
                      final int color, final int alpha, final float height, final float age,
                      final PoseStack poseStack, final VfxDraw.Sink sink) {
        // Alpha above 255 is not rejected here; it is clamped when the colours are built.
        if (radius <= 0.01f || alpha <= 1) return;
        final int body = (Math.min(255, alpha) << 24) | (color & 0xFFFFFF);
        // alpha+20%: the denser, darker inner core.
        final int core = (Math.min(255, (int) (alpha * 1.2f)) << 24) | shade(color, 0.55f);
        final int glow = 0x5A9B6BFF; // additive violet glow
        final float r = radius;
        if (shape == ShadowShapeEntity.Shape.COILS) {
            final float h = Math.max(0.6f, height);
            // Cinch ramps from 0 to 1 over the first 10 ticks and shrinks the coil radius by up to
            // 22%. At age 5 the radius is 0.89 r, and from age 10 on it is 0.78 r.
            final float cinch = Math.min(1.0f, age / 10.0f);
            final float rr = r * (1.0f - 0.22f * cinch);
            // Half the band thickness, never below 0.05; r = 1 gives bands 0.32 wide.
            final float bandW = Math.max(0.05f, r * 0.16f);
            final int bands = 5;
            final float ageT = age;
            final int noose = 0xAACBA8FF;
            VfxDraw.custom(poseStack, sink, FxLayer.PAINT, (pose, vc) -> {
                for (int i = 0; i < bands; i++) {
                    // Bands are spread evenly from −h/2 to +h/2; with h = 2 they sit at −1, −0.5,
                    // 0, 0.5 and 1. The bands − 1 divisor needs at least two bands.
                    final float y = -h * 0.5f + h * ((float) i / (bands - 1));
                    // Each band swells and shrinks slightly (~±5%) out of
                    // phase with its neighbours.
                    final float pulse = 1.0f
                            + 0.05f * (float) Math.sin(ageT * 0.3 + i);
                    final float br = rr * pulse;
                    // The inner radius is floored at 0.02, so a thick band on a small coil never
                    // gets a negative inner edge.
                    VfxGeometry.ring(pose, vc, y, Math.max(0.02f, br - bandW), br + bandW, 28, body);
                }
            });
            VfxDraw.additive(poseStack, sink, (pose, vc) -> {
                for (int i = 0; i < bands; i++) {
                    final float y = -h * 0.5f + h * ((float) i / (bands - 1));
                    // Glow rings use the radius without the pulse, so they hold still while the
                    // paint bands breathe. They also reach further outward than inward: 1.4 band
                    // widths out against 0.4 in.
                    VfxGeometry.ring(pose, vc, y, rr - bandW * 0.4f, rr + bandW * 1.4f, 28, glow);
                }
                // The noose ring near the top of the coils.
                VfxGeometry.ring(pose, vc, h * 0.28f, rr * 0.85f, rr * 1.2f, 28, noose);
            });
        } else {
            // Flat matte shadow body.
            VfxDraw.custom(poseStack, sink, FxLayer.PAINT, (pose, vc) -> {
                if (shape == ShadowShapeEntity.Shape.SPHERE) {
                    VfxGeometry.sphere(pose, vc, 0, r, 12, 18, body);
                    VfxGeometry.sphere(pose, vc, 0, r * 0.6f, 10, 14, core);
                } else {
                    // Three discs at rising small heights, each narrower than the last, so each
                    // smaller layer lies over the larger one, with the core disc on top.
                    VfxGeometry.disc(pose, vc, 0.02f, r, 48, body);
                    VfxGeometry.disc(pose, vc, 0.03f, r * 0.7f, 40, body);
                    VfxGeometry.disc(pose, vc, 0.04f, r * 0.4f, 32, core);
                }
            });
            // Additive glow: a hull around the sphere, or a rim ring on the pad.
            VfxDraw.additive(poseStack, sink, (pose, vc) -> {
                if (shape == ShadowShapeEntity.Shape.SPHERE) {
                    // Just outside the paint sphere: a thin glowing hull.
                    VfxGeometry.sphere(pose, vc, 0, r * 1.05f, 12, 16, glow);
                } else {
                    // Lifted to 0.06, above every disc, and spanning from 85% of the radius to
                    // just past the outer edge.
                    VfxGeometry.ring(pose, vc, 0.06f, r * 0.85f, r * 1.02f, 48, glow);
                }
            });
        }
    }

    private static int shade(final int rgb, final float f) {
        // Scales each channel on its own and truncates, so f = 0.55 turns a channel of 255 into
        // 140. The alpha bits are dropped, and the caller adds its own.
        final int r = (int) (((rgb >> 16) & 0xFF) * f);
        final int g = (int) (((rgb >> 8) & 0xFF) * f);
        final int b = (int) ((rgb & 0xFF) * f);
        return (r << 16) | (g << 8) | b;
    }
}
