/*
 * Draws a solid black sphere shell around every VoidView sphere after entities are rendered, and a
 * twinkling starfield on the inner wall of the sphere the camera is inside. The sphere grid and
 * all star data are computed once in static initializers, with a fixed seed so the star layout is
 * the same on every launch. Each frame, onRenderLevel opens the SOLID FX layer, emits
 * camera-relative shell triangles and then star triangles into the same consumer, and ends the
 * layer.
 */
package com.fensaro.awakened.client.voidview;

import com.fensaro.awakened.client.render.FxLayer;
import com.fensaro.awakened.client.render.FxLayers;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

public final class VoidViewRenderer {

    /**
     * Grid resolution: STACKS latitude bands by SLICES longitude bands, so each shell emits 40 ×
     * 80 cells × 6 vertices = 19200 vertices.
     */
    private static final int STACKS = 40;
    private static final int SLICES = 80;

    private static final int STAR_COUNT = 1400;
    /**
     * Star distance is scaled by this, so on a wall 100 blocks away a star sits at 98.5, just in
     * front of the black shell.
     */
    private static final double STAR_INSET = 0.985;

    /**
     * Per-star vectors are packed xyz, with star i at indices i*3 to i*3+2.
     */
    private static final float[] STAR_DIR = new float[STAR_COUNT * 3];
    private static final float[] STAR_U = new float[STAR_COUNT * 3];
    private static final float[] STAR_V = new float[STAR_COUNT * 3];
    private static final float[] STAR_SIZE = new float[STAR_COUNT];
    private static final float[] STAR_BRIGHT = new float[STAR_COUNT];
    private static final float[] STAR_PHASE = new float[STAR_COUNT];
    private static final int[] STAR_RGB = new int[STAR_COUNT];

    static {
        RandomSource r = RandomSource.create(0x60_70_5E_EDL);
        for (int i = 0; i < STAR_COUNT; i++) {
            // uniform direction on the unit sphere
            double z = r.nextDouble() * 2 - 1;
            double a = r.nextDouble() * Math.PI * 2;
            double s = Math.sqrt(1 - z * z);
            double dx = s * Math.cos(a), dy = z, dz = s * Math.sin(a);
            STAR_DIR[i * 3] = (float) dx;
            STAR_DIR[i * 3 + 1] = (float) dy;
            STAR_DIR[i * 3 + 2] = (float) dz;
            // tangent basis (u, v) perpendicular to the direction, for the star quad
            double hx = Math.abs(dy) < 0.9 ? 0 : 1, hy = Math.abs(dy) < 0.9 ? 1 : 0, hz = 0;
            double ux = hy * dz - hz * dy, uy = hz * dx - hx * dz, uz = hx * dy - hy * dx;
            double ul = Math.sqrt(ux * ux + uy * uy + uz * uz);
            ux /= ul;
            uy /= ul;
            uz /= ul;
            // v = d × u; since d and u are unit length and perpendicular, v is already unit length
            // and needs no normalising.
            double vx = dy * uz - dz * uy, vy = dz * ux - dx * uz, vz = dx * uy - dy * ux;
            STAR_U[i * 3] = (float) ux;
            STAR_U[i * 3 + 1] = (float) uy;
            STAR_U[i * 3 + 2] = (float) uz;
            STAR_V[i * 3] = (float) vx;
            STAR_V[i * 3 + 1] = (float) vy;
            STAR_V[i * 3 + 2] = (float) vz;
            double big = r.nextDouble();
            // Cubing a uniform value skews toward small stars; the size ranges from 0.0012 to
            // 0.0057 and is a fraction of the wall distance, not blocks.
            STAR_SIZE[i] = (float) (0.0012 + big * big * big * 0.0045);
            STAR_BRIGHT[i] = (float) (0.35 + 0.65 * r.nextDouble());
            STAR_PHASE[i] = (float) (r.nextDouble() * Math.PI * 2);
            double tint = r.nextDouble();
            // About 60% of stars are white, 30% take the first tint and 10% the second.
            STAR_RGB[i] = tint < 0.6 ? 0xFFFFFF : (tint < 0.9 ? 0xBFD8FF : 0x8FB4FF);
        }
    }

    private static final float[] UNIT;
    static {
        UNIT = new float[(STACKS + 1) * (SLICES + 1) * 3];
        for (int i = 0; i <= STACKS; i++) {
            // Latitude runs from -π/2 at row 0 to π/2 at row STACKS, so the first and last rows
            // are the poles.
            double p = -Math.PI / 2 + Math.PI * i / STACKS;
            // Column SLICES repeats column 0, which closes the seam without wrapping the index.
            for (int j = 0; j <= SLICES; j++) {
                double a = Math.PI * 2 * j / SLICES;
                int k = (i * (SLICES + 1) + j) * 3;
                UNIT[k] = (float) (Math.cos(p) * Math.cos(a));
                UNIT[k + 1] = (float) Math.sin(p);
                UNIT[k + 2] = (float) (Math.cos(p) * Math.sin(a));
            }
        }
    }

    private VoidViewRenderer() {}

    public static void register(IEventBus gameBus) {
        gameBus.addListener(RenderLevelStageEvent.AfterEntities.class, VoidViewRenderer::onRenderLevel);
    }

    private static void onRenderLevel(RenderLevelStageEvent event) {
        if (!VoidView.any()) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;

        Vec3 cam = event.getLevelRenderState().cameraRenderState.pos;
        // Adding the partial tick to game time keeps the twinkle smooth between ticks.
        float partialTick = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        PoseStack poseStack = event.getPoseStack();
        if (poseStack == null) return;
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        PoseStack.Pose pose = poseStack.last();

        VertexConsumer vc = FxLayers.begin(buffers, FxLayer.SOLID);

        for (VoidView.Sphere s : VoidView.spheres()) {
            // Vertices are given relative to the camera, so the centre is shifted by the camera
            // position.
            Vec3 c = s.centre().subtract(cam);
            shell(pose, vc, c, (float) s.radius());
        }

        // Only the sphere containing the camera gets stars, and only when it has the stars flag
        // set.
        VoidView.Sphere inside = VoidView.at(cam);
        if (inside != null && inside.stars()) {
            Vec3 c = inside.centre();
            Vec3 rel = cam.subtract(c);
            stars(pose, vc, rel, inside.radius(),
                    (float) ((mc.level.getGameTime() + (double) partialTick) % (Math.PI * 2 / 0.15f)));
        }

        FxLayers.end(buffers, FxLayer.SOLID);
    }

    /**
     * Each grid cell becomes triangles (a, b, e) and (a, e, d), where a is (i, j), b is (i, j+1),
     * d is (i+1, j) and e is (i+1, j+1).
     */
    static void shell(PoseStack.Pose pose, VertexConsumer vc, Vec3 c, float r) {
        float cx = (float) c.x, cy = (float) c.y, cz = (float) c.z;
        for (int i = 0; i < STACKS; i++) {
            for (int j = 0; j < SLICES; j++) {
                int a = (i * (SLICES + 1) + j) * 3;
                int b = a + 3;
                int d = a + (SLICES + 1) * 3;
                int e = d + 3;
                corner(pose, vc, a, cx, cy, cz, r);
                corner(pose, vc, b, cx, cy, cz, r);
                corner(pose, vc, e, cx, cy, cz, r);
                corner(pose, vc, a, cx, cy, cz, r);
                corner(pose, vc, e, cx, cy, cz, r);
                corner(pose, vc, d, cx, cy, cz, r);
            }
        }
    }

    /**
     * Builds a sphere around the pose origin with the full vertex format, emitting every cell once
     * per winding so it shows from inside and outside.
     */
    static void shellQuads(PoseStack.Pose pose, VertexConsumer vc, float r) {
        for (int i = 0; i < STACKS; i++) {
            for (int j = 0; j < SLICES; j++) {
                int a = (i * (SLICES + 1) + j) * 3;
                int b = a + 3;
                int d = a + (SLICES + 1) * 3;
                int e = d + 3;
                // front and back faces of the same quad
                quadCorner(pose, vc, a, r);
                quadCorner(pose, vc, b, r);
                quadCorner(pose, vc, e, r);
                quadCorner(pose, vc, d, r);
                quadCorner(pose, vc, d, r);
                quadCorner(pose, vc, e, r);
                quadCorner(pose, vc, b, r);
                quadCorner(pose, vc, a, r);
            }
        }
    }

    private static void quadCorner(PoseStack.Pose pose, VertexConsumer vc, int k, float r) {
        vc.addVertex(pose, UNIT[k] * r, UNIT[k + 1] * r, UNIT[k + 2] * r)
                .setColor(0xFF000000)
                .setUv(0.5f, 0.5f)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(0x00F000F0)
                .setNormal(pose, UNIT[k], UNIT[k + 1], UNIT[k + 2]);
    }

    /**
     * The unit point at index k is scaled by r and offset by the centre.
     */
    private static void corner(PoseStack.Pose pose, VertexConsumer vc, int k, float cx, float cy, float cz, float r) {
        vertex(pose, vc, cx + UNIT[k] * r, cy + UNIT[k + 1] * r, cz + UNIT[k + 2] * r, 0xFF000000);
    }

    /**
     * Places each star where the ray from the camera along its direction meets the wall: solving
     * |oc + t·d|² = r² gives t² + 2bt + occ = 0, and the far root is taken. The camera is inside,
     * so occ < 0, the root is real and t is positive. With the camera at the centre, b = 0 and t =
     * r × 0.985.
     */
    private static void stars(PoseStack.Pose pose, VertexConsumer vc, Vec3 oc, double r, float time) {
        double occ = oc.lengthSqr() - r * r;
        for (int i = 0; i < STAR_COUNT; i++) {
            double dx = STAR_DIR[i * 3], dy = STAR_DIR[i * 3 + 1], dz = STAR_DIR[i * 3 + 2];
            // distance along the star direction to the sphere wall, pulled slightly inward
            double b = dx * oc.x + dy * oc.y + dz * oc.z;
            double t = (-b + Math.sqrt(b * b - occ)) * STAR_INSET;
            float px = (float) (dx * t), py = (float) (dy * t), pz = (float) (dz * t);
            // Half-size grows with distance, so every star keeps the same apparent size wherever
            // the camera stands.
            float h = (float) (STAR_SIZE[i] * t);
            float ux = STAR_U[i * 3] * h, uy = STAR_U[i * 3 + 1] * h, uz = STAR_U[i * 3 + 2] * h;
            float vx = STAR_V[i * 3] * h, vy = STAR_V[i * 3 + 1] * h, vz = STAR_V[i * 3 + 2] * h;
            // Twinkle swings between 0.5 and 1.0, with a period of 2π / 0.15, about 42 ticks.
            float twinkle = 0.75f + 0.25f * (float) Math.sin(time * 0.15f + STAR_PHASE[i]);
            float k = STAR_BRIGHT[i] * twinkle;
            int rgb = STAR_RGB[i];
            // k is at most 1, so every scaled channel stays within 0..255 and cannot spill into
            // its neighbour; a white star at k = 0.5 gives 127 per channel.
            int argb = 0xFF000000
                    | ((int) (((rgb >> 16) & 0xFF) * k) << 16)
                    | ((int) (((rgb >> 8) & 0xFF) * k) << 8)
                    | (int) ((rgb & 0xFF) * k);
            quad(pose, vc, px, py, pz, ux, uy, uz, vx, vy, vz, argb);
        }
    }

    /**
     * Two triangles span the square with corners at centre ± u ± v, so its side is twice the
     * half-size h.
     */
    private static void quad(PoseStack.Pose pose, VertexConsumer vc,
                             float px, float py, float pz,
                             float ux, float uy, float uz,
                             float vx, float vy, float vz, int argb) {
        vertex(pose, vc, px - ux - vx, py - uy - vy, pz - uz - vz, argb);
        vertex(pose, vc, px + ux - vx, py + uy - vy, pz + uz - vz, argb);
        vertex(pose, vc, px + ux + vx, py + uy + vy, pz + uz + vz, argb);
        vertex(pose, vc, px - ux - vx, py - uy - vy, pz - uz - vz, argb);
        vertex(pose, vc, px + ux + vx, py + uy + vy, pz + uz + vz, argb);
        vertex(pose, vc, px - ux + vx, py - uy + vy, pz - uz + vz, argb);
    }

    /**
     * Sets only position and colour, unlike quadCorner, which also sets uv, overlay, light and
     * normal.
     */
    private static void vertex(PoseStack.Pose pose, VertexConsumer vc, float x, float y, float z, int argb) {
        vc.addVertex(pose, x, y, z).setColor(argb);
    }
}
