package com.fensaro.awakened.client.render;

import com.fensaro.awakened.content.pyrokinetic.FlameStyle;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.function.Consumer;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;

import org.joml.Vector3f;

/** Draws voxel flames: rotated cubes and camera-facing discs, coloured through tiered palettes.
 *
 *  <p>The drawing primitives are {@link #cube}, {@link #disc} and {@link #twoPass}; colours come from a
 *  {@link Palette}. */
public final class VoxelFlameDraw {

    /** Overall alpha scale applied to every cube and disc. */
    private static final float BRIGHT = 0.65F;

    /** Extra alpha scale for cubes in {@link Pass#BODY}. */
    private static final float BODY_W = 0.6F;

    /** Extra alpha scale for cubes in {@link Pass#GLOW}. */
    private static final float GLOW_W = 0.65F;

    /** Extra alpha scale for discs in {@link Pass#BODY}. */
    private static final float DISC_BODY_W = 0.2F;

    /** Which draw is in flight -- read by {@link #cube} and {@link #disc} to decide what they emit. */
    enum Pass {
        SOLO,
        BODY,
        GLOW
    }

    /** A source of colour tiers: a base set, and a per-seed choice of set. */
    public interface Palette {
        int[] base();

        int[] pick(int seed);
    }

    /** The pass currently being drawn. Single-pass draws see {@link Pass#SOLO}; {@link #twoPass} and {@link #pass}
     *  switch it for the duration of a draw and restore it afterwards. */
    private static Pass pass = Pass.SOLO;

    /** Disc edge count. */
    private static final int DISC_SEGS = 10;

    /** The inner ring of a disc sits at this fraction of its radius. */
    private static final float INNER = 0.45F;

    /** Fraction of alpha the middle ring carries. Centre is full alpha and the rim is zero. */
    private static final float MID_ALPHA = 0.55F;

    // Scratch corner arrays shared by every cube() call, so cubes allocate nothing.
    private static final float[] XS = new float[8], YS = new float[8], ZS = new float[8];

    /** Shade factor of the darkest tier relative to the body colour. */
    private static final float BASE_SHADE = 0.5F;

    /** Number of colour families {@link Ladders#pick} chooses between. */
    private static final int VARIANTS = 3;

    private VoxelFlameDraw() {}

    // ── palette ─────────────────────────────────────────────────────────────────────────────
    /** A fire's colours -- the base family and the shifted pair, generated from body/mid/tip/hueSpread (see {@link #ladders}). */
    public record Ladders(int[] base, int[] warm, int[] cool) implements Palette {

        /** Which family this cube wears: {@code base}, {@code warm} or {@code cool}, chosen by a stable hash of its
         *  seed -- so the same seed colours identically every frame. */
        @Override
        public int[] pick(int seed) {
            // Multiplicative golden-ratio hash with a shift-xor, so neighbouring seeds spread across families.
            int h = seed * 0x9E3779B1;
            h ^= h >>> 15;
            // floorMod keeps the result in 0..2 even when h is negative after the wrapping
            // multiply.
            return switch (Math.floorMod(h, VARIANTS)) {
                case 1 -> warm;
                case 2 -> cool;
                default -> base;
            };
        }
    }

    /** An orange and a blue family with a per-seed chance of the blue one; {@code tiers} holds the two base sets
     *  mixed by {@code blueFraction}, so {@code breathe} and {@code gradient} work on it unchanged. */
    public record Blend(Ladders orange, Ladders blue, float blueFraction, int[] tiers) implements Palette {
        private static final int SALT_A = 0x51;

        private static final int SALT_B = 0xB1;

        static Blend of(Ladders orange, Ladders blue, float blueFraction) {
            int[] o = orange.base();
            int[] b = blue.base();
            int[] mixed = new int[o.length];
            // Relies on both base arrays having the same length. Ladders built through tiers()
            // always have four.
            for (int i = 0; i < mixed.length; i++) mixed[i] = mix(o[i], b[i], blueFraction);
            return new Blend(orange, blue, blueFraction, mixed);
        }

        @Override
        public int[] base() {
            return tiers;
        }

        /** Colours travel as a whole family -- the orange ladders or the blue ones, never a mixed channel. A seed
         *  picks blue when its noise roll falls below {@code blueFraction}. */
        @Override
        public int[] pick(int seed) {
            // At 1 or more every seed is blue and at 0 or less none is, with no noise rolled.
            boolean isBlue = blueFraction >= 1f
                    || (blueFraction > 0f && noise01(seed, SALT_A, SALT_B) < blueFraction);
            // The same seed then also picks base, warm or cool within the chosen family.
            return isBlue ? blue.pick(seed) : orange.pick(seed);
        }
    }

    /** Four tiers: a shaded copy of the body, then body, mid and tip. */
    private static int[] tiers(int bodyRgb, int midRgb, int tipRgb) {
        return new int[] {VfxColor.shade(bodyRgb, BASE_SHADE), bodyRgb, midRgb, tipRgb};
    }

    /** Per-style ladders derived once from body/mid/tip and hueSpread, cached. */
    private static final Ladders[] LADDERS = new Ladders[FlameStyle.values().length];
    private static final int BLEND_STEPS = 32;
    /**
     * One slot for each bucket from 0 to BLEND_STEPS inclusive.
     */
    private static final Blend[] BLENDS = new Blend[BLEND_STEPS + 1];
    private static final float BREATHE_RATE = 0.22F;
    private static final float BREATHE_AMOUNT = 0.18F;

    /** The cached ladders for a style, built on first use. */
    public static Ladders ladders(FlameStyle style) {
        Ladders l = LADDERS[style.ordinal()];
        // The returned ladders and their arrays are shared by every caller, so writing into them
        // changes all later draws of that style.
        if (l == null) LADDERS[style.ordinal()] = l = ladders(style.body(), style.mid(), style.tip(), style.hueSpread());
        return l;
    }

    public static Ladders ladders(int body, int mid, int tip, float hueSpread) {
        return new Ladders(
                tiers(body, mid, tip),
                tiers(VfxColor.hueShift(body, -hueSpread), VfxColor.hueShift(mid, -hueSpread), VfxColor.hueShift(tip, -hueSpread)),
                tiers(VfxColor.hueShift(body, hueSpread), VfxColor.hueShift(mid, hueSpread), VfxColor.hueShift(tip, hueSpread)));
    }

    /** The orange and blue ladders blended at {@code blueFraction}, quantised to {@link #BLEND_STEPS} steps so each
     *  step's blend is built once and cached. */
    public static Palette blend(float blueFraction) {
        // Nearby fractions share one cached blend. For example, 0.3 gives round(9.6) = 10, which
        // is 10/32 = 0.3125. Out-of-range input is clamped, and NaN rounds to bucket 0, which is
        // all orange.
        int bucket = Mth.clamp(Math.round(blueFraction * BLEND_STEPS), 0, BLEND_STEPS);
        Ladders orange = ladders(FlameStyle.ORANGE);
        Blend b = BLENDS[bucket];
        // The cached blend stores the bucket's fraction, not the requested one, so pick() rolls
        // against the quantised value.
        if (b == null) b = BLENDS[bucket] = Blend.of(orange, ladders(FlameStyle.BLUE), (float) bucket / BLEND_STEPS);
        return b;
    }

    public static Palette laddersFor(float heat01) {
        return blend(FlameStyle.blueFraction(heat01));
    }

    /** The colour at {@code t} in [0,1]: body to mid over the first half, mid to tip over the second. */
    public static int gradient(int[] tiers, float t) {
        // Reads tiers 1 to 3 only, and the shaded tier 0 is never used. t = 0.25 mixes body and
        // mid half and half. A t outside [0,1] ends on body or tip because mix clamps.
        return t < 0.5F ? mix(tiers[1], tiers[2], t * 2F) : mix(tiers[2], tiers[3], (t - 0.5F) * 2F);
    }

    public static float noise01(int seed, int saltA, int saltB) {
        return VfxGeometry.noise01(seed, saltA, saltB);
    }

    /** A subtle brighten/dim breathe about 1.0, phase-shifted per seed; {@code rateScale} speeds it up or slows it down. */
    public static float breathe(float age, int phaseSeed, float rateScale) {
        // Stays within 0.82 to 1.18. Consecutive seeds are 0.19 radians apart in phase.
        return 1F + BREATHE_AMOUNT * Mth.sin(age * BREATHE_RATE * rateScale + phaseSeed * 0.19F);
    }

    public static float breathe(float age, int phaseSeed) {
        return breathe(age, phaseSeed, 1F);
    }

    public static int mix(int c1, int c2, float t) {
        float f = Mth.clamp(t, 0F, 1F);
        // Only the low 24 bits are blended, and the result has no alpha byte. The cast truncates,
        // so halfway between 0x00 and 0xFF gives 127.
        int r = (int) Mth.lerp(f, c1 >> 16 & 0xFF, c2 >> 16 & 0xFF);
        int g = (int) Mth.lerp(f, c1 >> 8 & 0xFF, c2 >> 8 & 0xFF);
        int b = (int) Mth.lerp(f, c1 & 0xFF, c2 & 0xFF);
        return (r << 16) | (g << 8) | b;
    }

    /** The camera's right and up vectors, for billboarding. */
    public static Vector3f[] cameraAxes() {
        Camera camera = Minecraft.getInstance().gameRenderer.getMainCamera();
        // Copied, so callers may change the returned vectors without touching the camera's.
        Vector3f up = new Vector3f(camera.upVector());
        // The camera's left vector negated is its right vector.
        Vector3f right = new Vector3f(camera.leftVector()).mul(-1F);
        return new Vector3f[] {right, up};
    }

    /** Builds {@code g} with the pass set to {@code p}, restoring the previous pass afterwards. */
    static void pass(Pass p, PoseStack.Pose pose, VertexConsumer vc, VfxDraw.Geometry g) {
        Pass prev = pass;
        pass = p;
        // The finally restores the previous pass even if build throws, so nested pass() calls
        // unwind to the outer pass.
        try {
            g.build(pose, vc);
        } finally {
            pass = prev;
        }
    }

    /** Runs {@code draw} twice: once in {@link Pass#BODY} into the paint layer, then in {@link Pass#GLOW} into the
     *  light layer. */
    public static void twoPass(MultiBufferSource buffers, Consumer<VertexConsumer> draw) {
        Pass prev = pass;
        try {
            // The draw runs twice and must emit the same geometry both times. cube() and disc()
            // read the pass when they are called, so they must run inside accept rather than
            // later.
            pass = Pass.BODY;
            draw.accept(FxLayers.begin(buffers, FxLayer.PAINT));
            pass = Pass.GLOW;
            draw.accept(FxLayers.begin(buffers, FxLayer.LIGHT));
        } finally {
            // Restore whatever put us here rather than blanking.
            pass = prev;
        }
    }

    /** A cube of half-size {@code half} centred at {@code (cx,cy,cz)}, rotated by {@code ang} about {@code axis}
     *  (0 = X, 1 = Y, otherwise Z). The top face is lightened and the bottom shaded. */
    public static void cube(
            PoseStack.Pose pose,
            VertexConsumer vc,
            float cx,
            float cy,
            float cz,
            float half,
            int axis,
            float ang,
            int alpha,
            int rgb) {
        float a = alpha * BRIGHT;
        switch (pass) {
            case BODY -> a *= BODY_W;
            case GLOW -> a *= GLOW_W;
            case SOLO -> {}
        }
        // With alpha 255, SOLO gives 166, BODY gives 99 (255*0.65*0.6) and GLOW gives 108
        // (255*0.65*0.65).
        alpha = Math.min(255, Math.round(a));
        // Small alphas can round to zero and then nothing is emitted. For example, 1 in BODY gives
        // 0.39.
        if (alpha <= 0) return;
        int top = VfxColor.argb(alpha, VfxColor.lighten(rgb, 0.3f));
        int side = VfxColor.argb(alpha, rgb);
        int bottom = VfxColor.argb(alpha, VfxColor.shade(rgb, 0.7f));
        float cosA = Mth.cos(ang), sinA = Mth.sin(ang);
        // Every call overwrites these shared corner arrays, so cube() must not run concurrently or
        // re-enter before its faces are emitted.
        float[] xs = XS, ys = YS, zs = ZS;
        for (int i = 0; i < 8; i++) {
            // For example, i = 5 is (+half, -half, +half).
            float x = (i & 1) == 0 ? -half : half; // bit0 = x, bit1 = y, bit2 = z
            float y = (i & 2) == 0 ? -half : half;
            float z = (i & 4) == 0 ? -half : half;
            float rx = x, ry = y, rz = z;
            // Any axis other than 0 or 1 rotates about Z.
            switch (axis) {
                case 0 -> {
                    ry = y * cosA - z * sinA;
                    rz = y * sinA + z * cosA;
                } // X
                case 1 -> {
                    rx = x * cosA + z * sinA;
                    rz = -x * sinA + z * cosA;
                } // Y
                default -> {
                    rx = x * cosA - y * sinA;
                    ry = x * sinA + y * cosA;
                } // Z
            }
            xs[i] = cx + rx;
            ys[i] = cy + ry;
            zs[i] = cz + rz;
        }
        // Corners 2,3,7,6 all have bit1 set (y = +half) and 0,4,5,1 have it clear, so top and
        // bottom are meant in the unrotated frame. After a turn about X or Z they may no longer
        // face up or down.
        quad(pose, vc, xs, ys, zs, 2, 3, 7, 6, top);
        quad(pose, vc, xs, ys, zs, 0, 4, 5, 1, bottom);
        quad(pose, vc, xs, ys, zs, 0, 2, 6, 4, side);
        quad(pose, vc, xs, ys, zs, 1, 5, 7, 3, side);
        quad(pose, vc, xs, ys, zs, 0, 1, 3, 2, side);
        quad(pose, vc, xs, ys, zs, 4, 6, 7, 5, side);
    }

    /** A flat fan of radius {@code r} around {@code (cx,cy,cz)} in the plane of {@code right}/{@code up}: opaque
     *  core fading to a transparent rim. The rim direction for segment {@code j} is {@code right*cos + up*sin}. In
     *  {@link Pass#BODY} only the dimmed inner core is drawn. */
    public static void disc(
            PoseStack.Pose pose,
            VertexConsumer vc,
            float cx,
            float cy,
            float cz,
            Vector3f right,
            Vector3f up,
            float r,
            int alpha,
            int rgb) {
        // Centre is full alpha, the middle ring is MID_ALPHA of it, and the rim is 0.
        float aF = alpha * BRIGHT;
        boolean coreOnly = pass == Pass.BODY;
        if (coreOnly) aF *= DISC_BODY_W;
        // With alpha 200, SOLO gives 130 at the centre and 71 at the middle ring. BODY gives 26,
        // and its middle ring is 0, so the core fades out by the inner radius.
        alpha = Math.min(255, Math.round(aF));
        if (alpha <= 0) return;
        int centerCol = VfxColor.argb(alpha, VfxColor.lighten(rgb, 0.12f));
        int midCol = VfxColor.argb(coreOnly ? 0 : (int) (alpha * MID_ALPHA), rgb);
        int rimCol = VfxColor.argb(0, rgb);
        // For example, r = 1 puts the middle ring at 0.45.
        float ri = r * INNER;
        for (int j = 0; j < DISC_SEGS; j++) {
            // Ten segments of 36 degrees each, with segment j spanning j*36 to (j+1)*36 degrees.
            float a0 = (float) (2 * Math.PI * j / DISC_SEGS), a1 = (float) (2 * Math.PI * (j + 1) / DISC_SEGS);
            float c0 = Mth.cos(a0), s0 = Mth.sin(a0), c1 = Mth.cos(a1), s1 = Mth.sin(a1);
            float dx0 = right.x * c0 + up.x * s0, dy0 = right.y * c0 + up.y * s0, dz0 = right.z * c0 + up.z * s0;
            float dx1 = right.x * c1 + up.x * s1, dy1 = right.y * c1 + up.y * s1, dz1 = right.z * c1 + up.z * s1;
            tri(
                    pose,
                    vc,
                    cx,
                    cy,
                    cz,
                    centerCol,
                    cx + dx0 * ri,
                    cy + dy0 * ri,
                    cz + dz0 * ri,
                    midCol,
                    cx + dx1 * ri,
                    cy + dy1 * ri,
                    cz + dz1 * ri,
                    midCol);
            // The outer band from ri to r takes two triangles per segment. A SOLO disc therefore
            // emits 180 vertices (10 segments, 3 triangles, 6 vertices each) and a BODY disc emits
            // 60.
            if (!coreOnly) {
                tri(
                        pose,
                        vc,
                        cx + dx0 * ri,
                        cy + dy0 * ri,
                        cz + dz0 * ri,
                        midCol,
                        cx + dx0 * r,
                        cy + dy0 * r,
                        cz + dz0 * r,
                        rimCol,
                        cx + dx1 * r,
                        cy + dy1 * r,
                        cz + dz1 * r,
                        rimCol);
                tri(
                        pose,
                        vc,
                        cx + dx0 * ri,
                        cy + dy0 * ri,
                        cz + dz0 * ri,
                        midCol,
                        cx + dx1 * r,
                        cy + dy1 * r,
                        cz + dz1 * r,
                        rimCol,
                        cx + dx1 * ri,
                        cy + dy1 * ri,
                        cz + dz1 * ri,
                        midCol);
            }
        }
    }

    /** A cube face as two triangles over corners {@code a,b,c,d}. */
    private static void quad(
            PoseStack.Pose pose,
            VertexConsumer vc,
            float[] xs,
            float[] ys,
            float[] zs,
            int a,
            int b,
            int c,
            int d,
            int col) {
        cubeTri(pose, vc, xs, ys, zs, a, b, c, col);
        // The face is split along the a-c diagonal, so corners must be given in order around the
        // face.
        cubeTri(pose, vc, xs, ys, zs, a, c, d, col);
    }

    /** One flat-coloured triangle over corners {@code a,b,c}, emitted in both windings. */
    private static void cubeTri(
            PoseStack.Pose pose,
            VertexConsumer vc,
            float[] xs,
            float[] ys,
            float[] zs,
            int a,
            int b,
            int c,
            int col) {
        // Six vertices per triangle, so one cube emits 72 vertices.
        vc.addVertex(pose, xs[a], ys[a], zs[a]).setColor(col);
        vc.addVertex(pose, xs[b], ys[b], zs[b]).setColor(col);
        vc.addVertex(pose, xs[c], ys[c], zs[c]).setColor(col);
        vc.addVertex(pose, xs[a], ys[a], zs[a]).setColor(col);
        vc.addVertex(pose, xs[c], ys[c], zs[c]).setColor(col);
        vc.addVertex(pose, xs[b], ys[b], zs[b]).setColor(col);
    }

    /** One triangle with per-corner colour, emitted in both windings. */
    private static void tri(
            PoseStack.Pose pose,
            VertexConsumer vc,
            float x0,
            float y0,
            float z0,
            int col0,
            float x1,
            float y1,
            float z1,
            int col1,
            float x2,
            float y2,
            float z2,
            int col2) {
        // Both windings, so the face stays visible from either side whatever is culled.
        vc.addVertex(pose, x0, y0, z0).setColor(col0);
        vc.addVertex(pose, x1, y1, z1).setColor(col1);
        vc.addVertex(pose, x2, y2, z2).setColor(col2);
        vc.addVertex(pose, x0, y0, z0).setColor(col0);
        vc.addVertex(pose, x2, y2, z2).setColor(col2);
        vc.addVertex(pose, x1, y1, z1).setColor(col1);
    }
}
