/*
 * Draws a sun orb entity as a textured, fully lit sphere that slowly spins about the vertical
 * axis. extractRenderState copies the radius and lifetime from the entity. submit passes the
 * radius and age to draw, which rotates the pose and gives sphere to VfxDraw.vanillaLayer with a
 * cutout, no-cull entity render type through a VfxDraw.Sink wrapping the collector. sphere builds
 * the mesh as latitude-longitude quads, placing points with onSphere and emitting them with vert.
 */
package com.fensaro.awakened.client.render;

import com.fensaro.awakened.content.sun.SunOrbEntity;
import com.fensaro.awakened.core.AwId;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;

import org.joml.Vector3f;

public final class SunOrbRenderer extends EntityRenderer<SunOrbEntity, SunOrbRenderState> {
    private static final Identifier TEXTURE = AwId.of("textures/entity/sun_orb.png");
    /**
     * Packed maximum light, set on every vertex so the orb's brightness does not depend on world
     * lighting.
     */
    private static final int FULL_BRIGHT = 0xF000F0;
    /**
     * RINGS latitude bands from pole to pole and SEGS longitude slices give 16 × 24 = 384 quads,
     * or 1536 vertices per frame.
     */
    private static final int RINGS = 16;
    private static final int SEGS = 24;

    public SunOrbRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
    }

    @Override
    public SunOrbRenderState createRenderState() {
        return new SunOrbRenderState();
    }

    @Override
    protected boolean affectedByCulling(SunOrbEntity entity) {
        // Returning false keeps the orb from being skipped by the base renderer's visibility
        // culling.
        return false;
    }

    @Override
    public void extractRenderState(SunOrbEntity entity, SunOrbRenderState state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        state.radius = entity.radius();
        state.lifetime = entity.lifetime();
    }

    @Override
    public void submit(SunOrbRenderState state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        super.submit(state, poseStack, collector, camera);
        draw(state.radius, state.ageInTicks, poseStack, new VfxDraw.Sink(collector));
    }

    private void draw(float radius, float age, PoseStack poseStack, VfxDraw.Sink sink) {
        float r = radius;

        poseStack.pushPose();
        // Spins 0.4 degrees per tick, one full turn every 900 ticks.
        poseStack.mulPose(Axis.YP.rotationDegrees(age * 0.4f));
        VfxDraw.vanillaLayer(poseStack, sink, RenderTypes.entityCutoutNoCull(TEXTURE),
                (pose, vc) -> sphere(pose, vc, r));
        poseStack.popPose();
    }

    private static void sphere(PoseStack.Pose pose, VertexConsumer vc, float r) {
        for (int i = 0; i < RINGS; i++) {
            // Theta runs from 0 at the top pole to π at the bottom, and v follows it from 0 to 1,
            // so the texture's top row maps to the top pole.
            double t0 = Math.PI * i / RINGS, t1 = Math.PI * (i + 1) / RINGS;
            float v0 = i / (float) RINGS, v1 = (i + 1) / (float) RINGS;
            for (int j = 0; j < SEGS; j++) {
                double p0 = 2 * Math.PI * j / SEGS, p1 = 2 * Math.PI * (j + 1) / SEGS;
                float u0 = j / (float) SEGS, u1 = (j + 1) / (float) SEGS;
                // Corners a, b, c, d go down the band and then across, forming one quad; the
                // no-cull render type leaves the quad visible whatever its winding.
                Vector3f a = onSphere(t0, p0, r), b = onSphere(t1, p0, r);
                Vector3f c = onSphere(t1, p1, r), d = onSphere(t0, p1, r);
                vert(pose, vc, a, u0, v0);
                vert(pose, vc, b, u0, v1);
                vert(pose, vc, c, u1, v1);
                vert(pose, vc, d, u1, v0);

            }
        }
    }

    /**
     * Y is the polar axis: theta 0 gives (0, r, 0) and theta π gives (0, -r, 0), while phi sweeps
     * around Y.
     */
    private static Vector3f onSphere(double theta, double phi, float r) {
        return new Vector3f(
                (float) (r * Math.sin(theta) * Math.cos(phi)),
                (float) (r * Math.cos(theta)),
                (float) (r * Math.sin(theta) * Math.sin(phi))
        );
    }

    // vertex for a sphere: normal = outward (p/|p|), texture 0-1, full bright.
    private static void vert(PoseStack.Pose pose, VertexConsumer vc, Vector3f p, float u, float v) {
        // Floors the length so a point at the origin, as with a zero radius, does not divide by
        // zero.
        float len = Math.max(1.0E-4f, p.length());
        vc.addVertex(pose, p.x, p.y, p.z).setColor(0xFFFFFFFF).setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(FULL_BRIGHT).setNormal(pose, p.x / len, p.y / len, p.z / len);
    }
}
