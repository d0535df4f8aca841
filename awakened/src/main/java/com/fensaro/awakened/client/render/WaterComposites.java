/*
 * Draws the four water effect kinds that register hands to VfxComposites: a splash, an expanding
 * ring, a settling puddle and a flowing stream. Each draw function turns the instance's life
 * fraction into a fade and a shape, builds water and foam paints from the instance color,
 * intensity and light, and sizes its cubes through the CUBE dial. It then queues the geometry on
 * WaterFramePass as a lambda over copied values. The splash also throws a cube spray through
 * WaterCubeSpray, and the puddle builds a WaterCubeGrid and sinks its heights before drawing.
 */
package com.fensaro.awakened.client.render;

import com.fensaro.awakened.content.vfx.VfxEntity;
import com.fensaro.awakened.core.Lab;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class WaterComposites {

    // ── paint ─────────────────────────────────────────────────────
    static final float BASE_ALPHA = 0.8f;
    /**
     * Foam opacity as a fraction of the water paint's opacity, used by the splash and ring foam.
     */
    private static final float FOAM_BASE = 0.5f;

    static final float SHEET_WATER = 0.35f;
    /**
     * Sheen opacity as a fraction of the puddle's water opacity.
     */
    static final float SHEET_SHEEN = 0.6f;
    /**
     * The puddle body's opacity as a fraction of the water paint's opacity, so the body draws
     * lighter than the full paint.
     */
    private static final float PUDDLE_WATER = 0.75f;

    /**
     * Pool depth handed to WaterBlocks.puddle, and also the unit of the drain sink: at full drain
     * a rim cube drops 0.09 × 2.2 ≈ 0.198.
     */
    private static final float PUDDLE_DEPTH = 0.09f;

    // ── rendering ─────────────────────────────────────────────────
    private static final float SPRAY_WHITE = 0.4f;

    // ── lab dials ─────────────────────────────────────────────────
    // `CUBE` scales the cube size of the water effects; `SPRAY` scales the number of spray cubes a
    // splash throws.
    private static final Lab.Value CUBE = Lab.CLIENT.def("hydro.shell.cube", 1.0, 0.5, 2.0, 0.05);
    private static final Lab.Value SPRAY = Lab.CLIENT.def("hydro.shell.spray", 1.0, 0.0, 3.0, 0.05);

    private WaterComposites() {
    }

    public static void register() {
        VfxComposites.register(VfxEntity.Kind.WATER_SPLASH, WaterComposites::splash);
        VfxComposites.register(VfxEntity.Kind.WATER_RING, WaterComposites::ring);
        VfxComposites.register(VfxEntity.Kind.WATER_PUDDLE, WaterComposites::puddle);
        VfxComposites.register(VfxEntity.Kind.WATER_STREAM, WaterComposites::stream);
    }

    // ── shared builders ───────────────────────────────────────────

    /**
     * The water paint for this instance: {@code st.color} at the base alpha, scaled by the
     * instance intensity and {@code fade}, lit with the instance light.
     */
    private static WaterMesh.Paint paint(VfxRenderState st, float fade) {
        // Example: intensity 1 and fade 0.5 give alpha 0.8 × 1 × 0.5 = 0.4.
        return WaterMesh.Paint.of(st.color, BASE_ALPHA * st.intensity * fade, st.lightCoords);
    }

    /**
     * Presence for a shrinking body: full for the first {@code 1 - tail} of life, then a linear
     * fade down to zero.
     */
    private static float tailFade(float life, float tail) {
        // Example with tail 0.4: life 0.5 is below 0.6, so it gives 1; life 0.8 gives (1 − 0.8) /
        // 0.4 = 0.5; a life past 1 clamps to 0.
        return life < 1f - tail ? 1f : Math.max(0f, (1f - life) / tail);
    }

    /**
     * Lab-tunable cube size: grows with the scale up to {@code max}, then scaled by the
     * {@code CUBE} dial.
     */
    private static float cube(float s, float base, float per, float max) {
        // Example: s = 1 with base 0.10, per 0.20 and max 0.34 gives 0.30; s = 2 would give 0.50
        // but caps at 0.34, then both scale by the dial.
        return Math.min(max, base + per * s) * CUBE.getF();
    }

    // ── 1. WATER_SPLASH — droplets from the impact point ──────────
    // The cube-droplet fling delegates to the shared WaterCubeSpray; the composite itself draws the
    // cubic splash ring on the surface.
    private static void splash(PoseStack ps, VfxDraw.Sink sink, VfxRenderState st, float life) {
        float s = st.scale;
        // Spray: tiny cubes thrown once from the impact along the surface normal.
        ClientLevel level = Minecraft.getInstance().level;
        // With no client level the spray is skipped, but the ring below is still queued.
        if (level != null) {
            float a = BASE_ALPHA * st.intensity;
            Vector3f n = normal(st);
            // At dial 1 a scale of 1 throws 18 cubes; a SPRAY dial of 0 rounds the count to 0, and
            // the spray is skipped.
            int count = Math.round((6f + 12f * s) * SPRAY.getF());
            if (count > 0) {
                // Start point pushed out along the normal by 0.25 at scale 1, so the cubes leave
                // from just off the surface.
                float out = 0.10f + 0.15f * s;
                // The key joins a fixed prefix with the instance seed, so each splash instance
                // gets its own key; the spray's base alpha is the intensity-scaled alpha with no
                // fade.
                WaterCubeSpray.burstOnce(level, "water_splash" + st.seed,
                        st.worldPos.add(n.x * out, n.y * out, n.z * out),
                        new Vec3(n.x, n.y, n.z).scale(0.08f + 0.10f * s),
                        WaterCubeSpray.Burst.of(count, 0.07f + 0.07f * s, cube(s, 0.10f, 0.20f, 0.34f))
                                .scattered(0.15f * s).lifted(0.10f + 0.10f * s)
                                .lasting(26).spinning(16f),
                        new WaterCubeSpray.Look(st.color, a, a * SPRAY_WHITE));
            }
        }

        // the splash ring on the surface, with a tail fade
        float fade = tailFade(life, 0.4f);
        // Once the fade is nearly zero, no ring is queued.
        if (fade <= 0.01f) return;
        WaterMesh.Paint water = paint(st, fade);
        WaterMesh.Paint foam = water.foam(water.opacity() * FOAM_BASE);
        float cube = cube(s, 0.10f, 0.16f, 0.30f);
        // ring height rises and falls over the first part of life, snapped to cube steps
        float steps = Mth.sin(Mth.PI * Math.min(1f, life * 1.3f)) * (1.5f + 2.5f * s);
        // Whole steps plus a snapped fraction: steps = 2.5 gives cube × (2 + snapStep(0.5, 3)), so
        // the height moves in stepped increments.
        float h = cube * (Mth.floor(steps) + WaterBlocks.snapStep(steps - Mth.floor(steps), 3f));
        // At scale 1 the radius grows from 0.30 to 0.65 over the life.
        float r = s * (0.30f + 0.35f * life);
        // Copied into locals so the queued lambda captures these values instead of reading st when
        // the pass runs.
        float age = st.ageInTicks;
        int seed = st.seed;
        WaterFramePass.queue(ps, (pose, vc) ->
                WaterBlocks.ring(pose, vc, water, foam, r, cube, h, 0.02f, 0.4f, age, seed));
    }

    // ── 2. WATER_RING — expanding ring of cubes ───────────────────
    private static void ring(PoseStack ps, VfxDraw.Sink sink, VfxRenderState st, float life) {
        // eased presence over the whole life, reaching zero at the end
        float fade = (float) Math.pow(1f - life, 1.2f);
        if (fade <= 0.02f) return;
        // Ease-out curve: life 0.5 gives 1 − 0.25 = 0.75, so the ring spreads fast at first and
        // slows toward the end.
        float e = 1f - (1f - life) * (1f - life);                  // eased outward expansion
        float s = st.scale;
        // At scale 1 the radius goes from 0.3 to 1.2.
        float radius = s * (0.3f + 0.9f * e);
        // the ring sinks as it spreads
        float cube = cube(s, 0.12f, 0.08f, 0.30f);
        // Height goes from 1.3 cubes at the start to 0.4 cubes at the end.
        float h = cube * (1.3f - 0.9f * life);
        float age = st.ageInTicks;
        int seed = st.seed;
        WaterMesh.Paint water = paint(st, fade);
        WaterMesh.Paint foam = water.foam(water.opacity() * FOAM_BASE);
        WaterFramePass.queue(ps, (pose, vc) ->
                WaterBlocks.ring(pose, vc, water, foam, radius, cube, h, 0.03f, 0.3f, age, seed));
    }

    // ── 3. WATER_PUDDLE — connected settling pool ─────────────────
    private static void puddle(PoseStack ps, VfxDraw.Sink sink, VfxRenderState st, float life) {
        // presence: full, then fades near the end
        float fade = tailFade(life, 0.3f);
        if (fade <= 0.01f) return;
        float s = st.scale;
        // spreads fast early in life, bigger with s
        float radius = s * (0.55f + 0.45f * Math.min(1f, life * 6f));
        float cube = cube(s, 0.18f, 0.10f, 0.34f);                             // pixel cubes, bigger with s
        // drains over the later part of life
        float drain = AnimEnvelopes.smoothstep(0.30f, 1f, life);

        // the pool's cube field
        WaterCubeGrid g = WaterBlocks.puddle(radius, cube, PUDDLE_DEPTH, 0.35f, st.seed);

        // drain: sink the whole field, the outer cubes faster, so the pool recedes from its rim inward
        if (drain > 0f) {
            for (int k = 0; k < g.cols(); k++) {
                for (int r = 0; r < g.rows(); r++) {
                    float h = g.height(k, r);
                    // Empty cells are skipped, so only laid cubes sink.
                    if (h <= 0f) continue;
                    // Distance from the center as a fraction of the radius; the max keeps a zero
                    // radius from dividing by zero.
                    float out = Mth.sqrt(g.x(k) * g.x(k) + g.z(r) * g.z(r)) / Math.max(0.01f, radius);
                    // Example at full drain: a center cube (out 0) sinks 0.09 and a rim cube (out
                    // 1) sinks 0.198; set empties any cube left at 0.02 or below, so the rim
                    // vanishes first.
                    g.set(k, r, h - drain * PUDDLE_DEPTH * (1f + 1.2f * out));
                }
            }
        }

        // one connected sheet: the water body, then the sheen flecks via the foam pass
        WaterMesh.Paint water = paint(st, fade);
        // The body and sheen paints both derive from the faded paint, so they fade together.
        WaterMesh.Paint plain = water.alpha(water.opacity() * PUDDLE_WATER);
        WaterMesh.Paint sheen = water.sheen(water.opacity() * SHEET_SHEEN);
        WaterFramePass.queue(ps, (pose, vc) -> {
            // No underside faces: the pool is only seen from above.
            g.drawWater(pose, vc, plain, false);
            // A constant 0.5 foam strength on every laid cube, plus any flash the cube carries,
            // scales the sheen opacity.
            WaterFramePass.foam(pose, vc, (fp, fvc) ->
                    g.drawFoam(fp, fvc, sheen, (k, r, h) -> 0.5f));
        });
    }

    // ── 4. WATER_STREAM — a slug of flowing water ─────────────────
    // A moving window along a bowed arc, drawn as one flowing chain of cubes.
    private static void stream(PoseStack ps, VfxDraw.Sink sink, VfxRenderState st, float life) {
        Vec3 offset = st.secondary;                                 // tip - tail, tail at the card origin
        float len = (float) offset.length();
        // Streams shorter than 0.05 are not drawn.
        if (len < 0.05f) return;
        // the head leads along the arc and the tail follows behind it
        float t0 = Math.min(1f, life * 1.6f);                       // head
        // Example at life 0.5: head 0.8 and tail 0.2, so 60% of the arc is visible.
        float t1 = Math.max(0f, life * 1.6f - 0.6f);                // tail
        if (t0 - t1 < 0.02f) return;                                // too short to draw
        float fade = tailFade(life, 0.25f);
        WaterMesh.Paint water = paint(st, fade);
        WaterMesh.Paint fleck = water.foam(water.opacity() * 0.35f);

        Vector3f to = new Vector3f((float) offset.x, (float) offset.y, (float) offset.z);
        // upward bow of the arc, larger for longer streams
        Vector3f bow = new Vector3f(0f, Math.min(1.3f, len * 0.30f), 0f);
        WaterMesh.Spine arc = WaterMesh.Spine.arc(new Vector3f(), to, bow, t -> 0f);
        float r = st.scale * CUBE.getF();         // base tube radius, scaled by the CUBE dial
        float along = len * (t0 - t1) * 1.05f;    // visible length plus a little overlap
        float age = st.ageInTicks;
        int seed = st.seed;
        // Remaps the window's q from 0 to 1 onto the arc section between the tail and the head.
        WaterMesh.Spine slice = new WaterMesh.Spine() {
            @Override public Vector3f center(float q) {
                return arc.center(Mth.lerp(q, t1, t0));             // window slides from t1 to t0 along the arc
            }

            @Override public float radius(float q) {
                // The radius is 0.6 r at the tail, 0.8 r at the middle and 0.36 r at the head, so
                // the slug thins at both ends and tapers toward the head.
                return r * (0.6f + 0.4f * Mth.sin(Mth.PI * q)) * Mth.lerp(q, 1f, 0.6f);
            }
        };
        // camera position in the card's local space: the inverse pose applied to the origin
        Vector3f cam = new Matrix4f(ps.last().pose()).invert().transformPosition(new Vector3f());
        // The per-point factor is 0 within 0.8 of the camera and 1 beyond 2, blending smoothly
        // between.
        WaterFramePass.queue(ps, (pose, vc) ->
                WaterBlocks.chain(pose, vc, water, fleck,
                        WaterBlocks.Chain.along(slice, along, r * 1.7f)
                                .flowing(age * 0.2f).rough(0.02f, 25f).foamed(0.15f)
                                .seeded(seed),
                        // per-point factor that rises with the distance from the camera
                        p -> AnimEnvelopes.smoothstep(0.8f, 2f, p.distance(cam))));
    }

    // ── shared geometry ───────────────────────────────────────────

    /**
     * The card's up axis as a vector: world up rotated by the instance's yaw and pitch.
     */
    private static Vector3f normal(VfxRenderState st) {
        // The pitch turns up about X first, and then the yaw turns that about Y; yaw 0 with pitch
        // 90 gives (0, 0, 1).
        return new Quaternionf()
                .rotationY(st.yaw * Mth.DEG_TO_RAD)
                .rotateX(st.pitch * Mth.DEG_TO_RAD)
                .transform(new Vector3f(0f, 1f, 0f));
    }
}
