/*
 * Works out the geometry of a Time Stop's negative burn and draws it. An outer sphere eases from a
 * small radius at the effect's origin to full size at pos. An inner sphere later grows from
 * nothing to full radius, hollowing the shell out until the burn vanishes. draw() renders both
 * spheres on the negative layers and reports whether the camera sits between them, which the
 * render pass uses to decide on a full-screen parity quad. Tuning comes from lab values read on
 * every call, and the mesh comes from a cached unit sphere.
 */
package com.fensaro.awakened.client.chrono;

import com.fensaro.awakened.client.render.NegativeLayers;
import com.fensaro.awakened.core.Lab;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public final class ChronoNegative {
    // Live growth ticks, inner-sphere drain window, start radius and mesh resolution.
    static final Lab.Value GROW = Lab.CLIENT.def("chrono.negative.grow", 10, 1, 40, 1);
    static final Lab.Value DRAIN_FROM = Lab.CLIENT.def("chrono.negative.drain_from", 30, 0, 80, 1);
    static final Lab.Value DRAIN_TO = Lab.CLIENT.def("chrono.negative.drain_to", 40, 1, 80, 1);
    static final Lab.Value START_RADIUS = Lab.CLIENT.def("chrono.negative.start_radius", 0.30, 0.0, 4.0, 0.05);
    static final Lab.Value RINGS = Lab.CLIENT.def("chrono.negative.rings", 48, 8, 128, 1);
    static final Lab.Value SEGS = Lab.CLIENT.def("chrono.negative.segs", 96, 8, 256, 1);

    /** Neutral white vertex colour. */
    private static final int WHITE = 0xFFFFFFFF;

    /** Depth and half-size of the camera-attached parity quad. */
    private static final float QUAD_Z = 0.2f;
    /**
     * A 16-unit square placed 0.2 in front of the camera.
     */
    private static final float QUAD_HALF = 8f;

    /**
     * The cached mesh. unitSphere() replaces it when RINGS or SEGS change.
     */
    private static UnitSphere sphere;

    private ChronoNegative() {
    }

    /**
     * Empty on purpose. Calling it forces class initialisation, which runs the Lab definitions
     * above.
     */
    static void preloadLabKeys() {
    }

    /** World centre: moves from the origin to {@code pos} as the burn grows. */
    public static Vec3 centre(ChronoFxClient.Effect e, float age) {
        // Moves along the same eased curve as the outer radius, so the sphere grows while
        // travelling.
        return e.origin().lerp(e.pos, growth(age));
    }

    public static float outer(ChronoFxClient.Effect e, float age) {
        // The start radius is capped at the effect's radius so the sphere never shrinks. Example:
        // radius 6, start 0.3 and growth 0.5 give 3.15.
        return Mth.lerp(
                growth(age), Math.min(START_RADIUS.getF(), e.radius), e.radius);
    }

    public static float inner(ChronoFxClient.Effect e, float age) {
        float from = DRAIN_FROM.getF();
        // Keeps at least half a tick between the drain bounds, so the division never hits zero
        // even if DRAIN_TO is tuned below DRAIN_FROM.
        float to = Math.max(from + 0.5f, DRAIN_TO.getF());
        // Example with the defaults 30 and 40: age 35 gives t = 0.5, the smoothstep gives 0.5, and
        // inner becomes half the radius.
        float t = Mth.clamp((age - from) / (to - from), 0f, 1f);
        // Smoothstep drain of the inner sphere.
        return e.radius * t * t * (3f - 2f * t);
    }

    /** Whether {@code e} has a visible burn at this age. */
    public static boolean shown(ChronoFxClient.Effect e, float age) {
        // Hidden when the view turns negatives off, when the effect has ended, or once the inner
        // sphere has caught up with the outer one.
        return !ChronoView.noNegative() && !e.ended()
                && inner(e, age) < outer(e, age) - 0.001f;
    }

    /** Whether {@code point} lies inside {@code e}'s burn at this age. */
    public static boolean covers(ChronoFxClient.Effect e, Vec3 point, float age) {
        if (!shown(e, age)) return false;
        double d2 = point.distanceToSqr(centre(e, age));
        float in = inner(e, age), out = outer(e, age);
        // The shell is the half-open band from inner (included) up to outer (excluded).
        return d2 < (double) out * out && d2 >= (double) in * in;
    }

    private static float growth(float age) {
        // An ease-out cubic. GROW is floored at 1 to avoid dividing by zero. Example: GROW 10 at
        // age 5 gives t 0.5 and 1 - 0.125 = 0.875.
        float t = Mth.clamp(age / Math.max(1f, GROW.getF()), 0f, 1f);
        float inv = 1f - t;
        return 1f - inv * inv * inv;
    }

    /**
     * Draws {@code e}'s inverted shells and returns whether the camera lies
     * between them, which toggles the screen parity.
     */
    static boolean draw(PoseStack world, MultiBufferSource buffers,
                        ChronoFxClient.Effect e, Vec3 cam, float partialTick) {
        float age = e.age(partialTick);
        if (!shown(e, age)) return false;
        Vec3 c = centre(e, age);
        float out = outer(e, age), in = inner(e, age);
        // Inside-tests use the camera's distance from the moving centre at this same age.
        double d2 = cam.distanceToSqr(c);
        boolean inOuter = d2 < (double) out * out;
        // A zero inner radius never contains the camera, and no inner sphere is drawn for it.
        boolean inInner = in > 0f && d2 < (double) in * in;
        VertexConsumer vc = buffers.getBuffer(NegativeLayers.triangles());
        world.pushPose();
        // Vertices are drawn relative to the camera, so the pose only needs the offset from the
        // camera to the centre.
        world.translate(c.x - cam.x, c.y - cam.y, c.z - cam.z);
        sphere(world.last(), vc, out, inOuter, WHITE);
        if (in > 0f) sphere(world.last(), vc, in, inInner, WHITE);
        world.popPose();
        // True only when the camera is inside the outer sphere but not the inner one, i.e. within
        // the shell.
        return inOuter != inInner;
    }

    /** Draws the full-screen parity toggle as a camera-attached quad. */
    static void screenQuad(PoseStack view, MultiBufferSource buffers) {
        screenQuad(view.last(), buffers.getBuffer(NegativeLayers.trianglesNoDepth()), WHITE);
    }

    static void screenQuad(PoseStack.Pose pose, VertexConsumer vc, int color) {
        // Negative z is in front of the camera in view space. The six vertices form two triangles
        // covering the square.
        float s = QUAD_HALF, z = -QUAD_Z;
        vert(pose, vc, -s, -s, z, color);
        vert(pose, vc, s, -s, z, color);
        vert(pose, vc, s, s, z, color);
        vert(pose, vc, -s, -s, z, color);
        vert(pose, vc, s, s, z, color);
        vert(pose, vc, -s, s, z, color);
    }

    /**
     * A cached unit-sphere lat/long mesh scaled by {@code radius} and written
     * into {@code vc}. {@code inward} flips the winding for a camera inside
     * the shell.
     */
    static void sphere(PoseStack.Pose pose, VertexConsumer vc, float radius,
                               boolean inward, int color) {
        // Looks up the cache every call because the lab resolution may have changed since the last
        // frame.
        UnitSphere unit = unitSphere(RINGS.getI(), SEGS.getI());
        float[] p = unit.points;
        // Each ring stores segs + 1 vertices, because the seam vertex at 2π is repeated to close
        // the band.
        int stride = unit.segs + 1;
        for (int i = 0; i < unit.rings; i++) {
            for (int j = 0; j < unit.segs; j++) {
                // a and d lie on ring i, and b and c on ring i + 1, forming one quad of the band.
                int a = i * stride + j;
                int b = (i + 1) * stride + j;
                int c = (i + 1) * stride + j + 1;
                int d = i * stride + j + 1;
                // The inward case lists the same triangles in reverse order, which flips their
                // facing.
                if (inward) {
                    tri(pose, vc, p, a, b, c, radius, color);
                    tri(pose, vc, p, a, c, d, radius, color);
                } else {
                    tri(pose, vc, p, a, c, b, radius, color);
                    tri(pose, vc, p, a, d, c, radius, color);
                }
            }
        }
    }

    private static void tri(PoseStack.Pose pose, VertexConsumer vc, float[] p,
                            int a, int b, int c, float r, int color) {
        // Indices count vertices, so each one is multiplied by 3 into the flat x,y,z array and
        // scaled to the radius.
        vert(pose, vc, p[a * 3] * r, p[a * 3 + 1] * r, p[a * 3 + 2] * r, color);
        vert(pose, vc, p[b * 3] * r, p[b * 3 + 1] * r, p[b * 3 + 2] * r, color);
        vert(pose, vc, p[c * 3] * r, p[c * 3 + 1] * r, p[c * 3 + 2] * r, color);
    }

    private static void vert(PoseStack.Pose pose, VertexConsumer vc,
                             float x, float y, float z, int color) {
        vc.addVertex(pose, x, y, z).setColor(color);
    }

    /** The shared unit sphere, rebuilt only when the lab mesh resolution is
     *  retuned. */
    private static UnitSphere unitSphere(int rings, int segs) {
        UnitSphere s = sphere;
        // Rebuilt only when missing or when the requested resolution differs from the cached one.
        if (s == null || s.rings != rings || s.segs != segs) {
            sphere = s = new UnitSphere(rings, segs);
        }
        return s;
    }

    /** Flat {@code x,y,z} unit-normal sphere vertex grid. */
    private static final class UnitSphere {
        final int rings, segs;
        final float[] points;

        UnitSphere(int rings, int segs) {
            this.rings = rings;
            this.segs = segs;
            // Example with the defaults 48 and 96: 49 × 97 = 4753 vertices, i.e. 14259 floats.
            points = new float[(rings + 1) * (segs + 1) * 3];
            int k = 0;
            for (int i = 0; i <= rings; i++) {
                // theta runs from 0 at the top (y = 1) to π at the bottom (y = -1), while phi goes
                // once around the y axis.
                float theta = (float) Math.PI * i / rings;
                float st = Mth.sin(theta);
                float ct = Mth.cos(theta);
                for (int j = 0; j <= segs; j++) {
                    float phi = (float) (2 * Math.PI) * j / segs;
                    points[k++] = st * Mth.cos(phi);
                    points[k++] = ct;
                    points[k++] = st * Mth.sin(phi);
                }
            }
        }
    }
}
