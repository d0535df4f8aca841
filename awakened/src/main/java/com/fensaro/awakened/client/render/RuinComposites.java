package com.fensaro.awakened.client.render;

import com.fensaro.awakened.content.vfx.VfxEntity;
import com.fensaro.awakened.core.Lab;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.util.Mth;

/**
 * {@link VfxEntity.Kind#RUIN_GRIP_CRACK} — a forking fissure stamped flat on the ground over a
 * faint stain. Its length follows {@code scale}; {@code secondary.x} is the crack seed and
 * {@code secondary.y} the growth (0..1).
 */
public final class RuinComposites {
    private RuinComposites() {}

    // ── Lab-tunable style values ──
    private static final Lab.Value GRIP_ALPHA = Lab.CLIENT.def("ruin.grip.alpha", 235.0, 0.0, 255.0, 1.0);
    private static final Lab.Value GRIP_WIDTH = Lab.CLIENT.def("ruin.grip.width", 0.045, 0.01, 0.15, 0.005);

    private static final int GRIP_FISSURES = 8;            // number of radial crack trunks
    private static final float GRIP_STAIN = 0.36f;          // stain radius as a fraction of the reach

    public static void register() {
        VfxComposites.register(VfxEntity.Kind.RUIN_GRIP_CRACK, RuinComposites::gripCrack);
    }

    /** Calling this loads the class, so its lab values are registered early. */
    public static void preloadLabKeys() {}

    private static void gripCrack(PoseStack ps, VfxDraw.Sink sink, VfxRenderState state, float life) {
        // Alpha rises and falls once across the mark's life.
        float tri = 1f - Math.abs(2f * Mth.clamp(life, 0f, 1f) - 1f);  // 0→1→0
        int aCrack = VfxDraw.ia(GRIP_ALPHA.getF() * tri, state.intensity);
        if (aCrack <= 1) return;

        // The seed rounds from the double, so 3.6 and 4.4 both give seed 4 and the same crack map.
        int seed = (int) Math.round(state.secondary.x);            // crack seed → forks
        float growth = Mth.clamp((float) state.secondary.y, 0f, 1f); // 0 = just started, 1 = fully grown
        // Reach grows from 35% to 100% of |scale|, with |scale| floored at 0.05. For example,
        // scale 2 at growth 0.5 gives 2 × 0.675 = 1.35.
        float reach = Math.max(0.05f, Math.abs(state.scale)) * (0.35f + 0.65f * growth);
        float width = GRIP_WIDTH.getF() * (0.8f + 0.4f * growth);
        // crack colour from the state; the stain uses color2, or a lightened crack colour when unset.
        int crack = state.color;
        // -1 marks an unset color2.
        int ash = state.color2 == -1 ? VfxColor.lighten(crack, 0.5f) : state.color2;
        int col = VfxColor.argb(aCrack, crack);
        int stainRgb = VfxColor.shade(ash, 0.6f);
        int stainCore = VfxColor.argb((int) (aCrack * 0.5f), stainRgb);
        // The rim has zero alpha, so the stain fades out from its centre.
        int stainRim = VfxColor.argb(0, stainRgb);

        VfxDraw.translucent(ps, sink, (pose, vc) -> {
            // soft stain first, so the cracks read over it.
            fanNoise(pose, vc, reach * GRIP_STAIN, seed, 10, stainCore, stainRim);
            // Radial crack trunks, each bending at hashed angles over three segments out to its
            // length. A pure function of the seed, so every viewer draws the same map.
            for (int i = 0; i < GRIP_FISSURES; i++) {
                // The trunks start evenly spaced, with each angle jittered by up to ±0.35 rad.
                float a0 = (float) (Math.PI * 2 * i / GRIP_FISSURES) + (noise(seed, i, 1) - 0.5f) * 0.7f;
                // Trunk length ranges from 55% to 100% of reach.
                float len = reach * (0.55f + 0.45f * noise(seed, i, 2));           // trunk length
                float w0 = width * (0.7f + 0.6f * noise(seed, i, 3));              // per-fissure weight
                float a1 = a0 + (noise(seed, i, 4) - 0.5f) * 0.6f;                 // hashed bend 1
                float a2 = a1 + (noise(seed, i, 5) - 0.5f) * 0.7f;                 // hashed bend 2
                float a3 = a2 + (noise(seed, i, 6) - 0.5f) * 0.7f;                 // hashed bend 3
                // Joints sit at 6% of reach, then 38% and 72% of the trunk length; the last
                // segment ends at the full length.
                float r0 = reach * 0.06f;
                float r1 = len * 0.38f;
                float r2 = len * 0.72f;
                float x0 = Mth.cos(a0) * r0, z0 = Mth.sin(a0) * r0;
                float x1 = x0 + Mth.cos(a1) * (r1 - r0), z1 = z0 + Mth.sin(a1) * (r1 - r0);
                float x2 = x1 + Mth.cos(a2) * (r2 - r1), z2 = z1 + Mth.sin(a2) * (r2 - r1);
                float x3 = x2 + Mth.cos(a3) * (len - r2), z3 = z2 + Mth.sin(a3) * (len - r2);
                stroke(pose, vc, x0, 0f, z0, x1, 0f, z1, w0, w0 * 0.6f, col, col);
                stroke(pose, vc, x1, 0f, z1, x2, 0f, z2, w0 * 0.6f, w0 * 0.3f, col, col);
                // Width tapers from w0 through 0.6 and 0.3 to zero at the tip.
                stroke(pose, vc, x2, 0f, z2, x3, 0f, z3, w0 * 0.3f, 0f, col, col);
                // about half the trunks get a side branch off the first joint
                if (noise(seed, i, 7) < 0.5f) {
                    // The branch turns 0.7 to 1.2 rad off the first bend, to a hashed side.
                    float ta = a1 + (noise(seed, i, 8) < 0.5f ? 1f : -1f) * (0.7f + 0.5f * noise(seed, i, 9));
                    float tl = len * 0.3f;
                    stroke(pose, vc, x1, 0f, z1, x1 + Mth.cos(ta) * tl, 0f, z1 + Mth.sin(ta) * tl, w0 * 0.4f, 0f, col, col);
                }
            }
        });
    }

    /** Seeded (seed, x, y) hash noise via {@link VfxGeometry#noise01}. */
    private static float noise(int a, int b, int c) {
        return VfxGeometry.noise01(a, b, c);
    }

    // ── Flat translucent geometry for the ground mark; triangles are emitted in both windings
    // so they show from either side. ──

    private static void v(PoseStack.Pose pose, VertexConsumer vc, float x, float y, float z, int color) {
        vc.addVertex(pose, x, y, z).setColor(color);
    }

    private static void tri(PoseStack.Pose pose, VertexConsumer vc, float ax, float ay, float az, int ca,
                            float bx, float by, float bz, int cb, float cx, float cy, float cz, int cc) {
        v(pose, vc, ax, ay, az, ca); v(pose, vc, bx, by, bz, cb); v(pose, vc, cx, cy, cz, cc);
        // The same triangle in reverse winding, so each call emits six vertices.
        v(pose, vc, ax, ay, az, ca); v(pose, vc, cx, cy, cz, cc); v(pose, vc, bx, by, bz, cb);
    }

    /** One translucent stroke a→b with per-end half-widths and per-end colours. */
    private static void stroke(PoseStack.Pose pose, VertexConsumer vc, float ax, float ay, float az,
                               float bx, float by, float bz, float wa, float wb, int ca, int cb) {
        float dx = bx - ax, dz = bz - az;
        float len = Mth.sqrt(dx * dx + dz * dz);
        // A zero-length stroke has no direction, and dividing by len would fail.
        if (len < 1e-5f) return;
        // Unit perpendicular in the XZ plane; the Y difference is ignored.
        float px = -dz / len, pz = dx / len;
        tri(pose, vc, ax + px * wa, ay, az + pz * wa, ca, bx + px * wb, by, bz + pz * wb, cb, bx - px * wb, by, bz - pz * wb, cb);
        tri(pose, vc, ax + px * wa, ay, az + pz * wa, ca, bx - px * wb, by, bz - pz * wb, cb, ax - px * wa, ay, az - pz * wa, ca);
    }

    /** Translucent disc fan from centre to edge ({@code rim} segments, hashed unevenness). */
    private static void fanNoise(PoseStack.Pose pose, VertexConsumer vc, float radius, int seed, int rim,
                                 int core, int edge) {
        for (int k = 0; k < rim; k++) {
            // Wraps so the last wedge closes onto the first. The shared edge reuses the same hash
            // input (seed, k1, 21), so neighbouring wedges meet without gaps.
            int k1 = (k + 1) % rim;
            float j0 = noise(seed, k, 21), j1 = noise(seed, k1, 21);
            float a0 = (float) (Math.PI * 2 * k / rim) + (j0 - 0.5f) * 0.5f;
            float a1 = (float) (Math.PI * 2 * k1 / rim) + (j1 - 0.5f) * 0.5f;
            float r0 = radius * (0.65f + 0.5f * j0), r1 = radius * (0.65f + 0.5f * j1);
            tri(pose, vc, 0f, 0f, 0f, core,
                    Mth.cos(a0) * r0, 0f, Mth.sin(a0) * r0, edge,
                    Mth.cos(a1) * r1, 0f, Mth.sin(a1) * r1, edge);
        }
    }
}
