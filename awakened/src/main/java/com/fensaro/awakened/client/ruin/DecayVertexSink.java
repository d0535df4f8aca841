/*
 * Sits between a model renderer and a real VertexConsumer. bind sets the target and the pass and
 * clears the corner count. Each full-vertex addVertex call is buffered until four corners arrive,
 * and then face re-emits the quad changed for that pass. The per-component setters forward
 * straight to the target without buffering. bind must come before drawing, and its reset discards
 * any partly buffered quad.
 */
package com.fensaro.awakened.client.ruin;

import com.mojang.blaze3d.vertex.VertexConsumer;

/**
 * Buffers each quad and re-emits it for one decay pass: the body (darkened inward faces while
 * crumbling), a grey layer, or a crack layer picking a cell of a crack strip in {@code u}. While
 * crumbling, corners above the crumble height are pressed down to it and quads fully above are dropped.
 */
final class DecayVertexSink implements VertexConsumer {

    /** Pass modes. */
    static final int BODY = 0, GREY = 1, CRACK = 2;

    /**
     * Target and pass set by bind and read by face for every quad.
     */
    private VertexConsumer out;
    private Pass p;

    /**
     * One pass's parameters. {@link #mode} picks the pass; {@link #crumbleY} is NaN unless crumbling.
     */
    static final class Pass {

        /** Crack sub-passes. */
        static final int LOWER = 0, UPPER = 1, FLASH = 2;
        /** Pass mode and crack sub-pass. */
        int mode, crackPass;
        /** Crack progress, 0..4 stages. */
        float depth;
        /** Crack alpha per stage. */
        float alpha1, alpha2, alpha3, alpha4;
        /** GREY and FLASH alpha. */
        float alpha;
        /** GREY colour multiplier. */
        float darken;
        /** BODY colour multiplier for inward faces while crumbling. */
        float inside;
        /**
         * Crumble height; NaN when not crumbling.
         */
        float crumbleY = Float.NaN;
        /** Whether the model uses the 64x64 player skin layout. */
        boolean playerLayout;
        /** Number of cells in the crack strip; 0 keeps {@code u} as is. */
        int cells;

        /**
         * Stages 1..4 map to alpha1..alpha4; any other stage gives 0, which face then treats as
         * nothing to draw.
         */
        float stageAlpha(int stage) {
            return switch (stage) {
                case 1 -> alpha1;
                case 2 -> alpha2;
                case 3 -> alpha3;
                case 4 -> alpha4;
                default -> 0f;
            };
        }
    }

    /**
     * The four corners of a quad, buffered until the quad is complete.
     */
    private final float[] vx = new float[4], vy = new float[4], vz = new float[4];
    private final float[] vu = new float[4], vv = new float[4];
    private final int[] vc = new int[4];
    private float nx, ny, nz;
    private int overlay, light;
    /**
     * Corners buffered for the current quad, 0..3 between calls.
     */
    private int count;

    void bind(VertexConsumer target, Pass pass) {
        out = target;
        p = pass;
        count = 0;
    }

    @Override
    public void addVertex(float x, float y, float z, int color, float u, float v, int packedOverlay, int packedLight, float normalX, float normalY, float normalZ) {
        int i = count;
        vx[i] = x;
        vy[i] = y;
        vz[i] = z;
        vu[i] = u;
        vv[i] = v;
        vc[i] = color;
        // Only the first corner's normal, overlay and light are kept and used for all four
        // re-emitted corners.
        if (i == 0) {
            nx = normalX;
            ny = normalY;
            nz = normalZ;
            overlay = packedOverlay;
            light = packedLight;
        }
        if (++count == 4) {
            count = 0;
            face();
        }
    }

    private void face() {
        Pass p = this.p;

        // Overlay passes skip the player skin's outer layer.
        if (p.playerLayout && p.mode != BODY && secondLayer((vu[0] + vu[2]) * 0.5f, (vv[0] + vv[2]) * 0.5f)) return;

        boolean crumbling = !Float.isNaN(p.crumbleY);
        float rgbMul = 1f;
        if (p.mode == BODY && crumbling) {
            // Corner sums are used rather than averages because only the sign of the dot product
            // matters. A positive dot means the normal points away from the coordinate origin, and
            // those faces take the inside multiplier.
            float cx = vx[0] + vx[1] + vx[2] + vx[3], cy = vy[0] + vy[1] + vy[2] + vy[3],
                cz = vz[0] + vz[1] + vz[2] + vz[3];
            if (nx * cx + ny * cy + nz * cz > 0) rgbMul = p.inside;
        }

        if (crumbling) {
            int above = 0;
            // A quad with all four corners above the crumble height is dropped; otherwise its
            // higher corners are pressed down onto that height.
            for (int i = 0; i < 4; i++) if (vy[i] > p.crumbleY) above++;
            if (above == 4) return;
            for (int i = 0; i < 4; i++) if (vy[i] > p.crumbleY) vy[i] = p.crumbleY;
        }

        int cell = -1;
        float faceAlpha = 1f;
        switch (p.mode) {
            case 1 -> { faceAlpha = p.alpha; rgbMul *= p.darken; }
            case 2 -> {
                // Crumbling forces all 4 stages; otherwise depth is capped at 4 and split into a
                // whole stage and a fraction, so depth 2.3 gives lower 2 and frac 0.3.
                float stageF = crumbling ? 4f : Math.min(4f, p.depth);
                int lower = (int) stageF;
                float frac = stageF - lower;
                switch (p.crackPass) {
                    // LOWER draws the cell of the completed stage, and nothing before stage 1.
                    case 0 -> {
                        if (lower < 1) return;
                        cell = Math.min(lower, 4);
                        faceAlpha = p.stageAlpha(cell);
                    }
                    // UPPER fades in the next stage's cell by smooth(frac), so depth 2.3 draws
                    // cell 3. It is skipped past stage 4 or when frac is under 0.02.
                    case 1 -> {
                        int upper = lower + 1;
                        if (upper > 4 || frac < 0.02f) return;
                        cell = upper;
                        faceAlpha = p.stageAlpha(upper) * RuinLook.smooth(frac);
                    }
                    // FLASH uses cells 5..8: the stage rounded at one half, clamped to 1..4, plus
                    // 4. Depth 2.3 gives cell 6 and depth 2.6 gives cell 7.
                    default -> {
                        cell = 4 + Math.max(1, Math.min(lower + (frac > 0.5f ? 1 : 0), 4));
                        faceAlpha = p.alpha;
                    }
                }
            }
            default -> { }
        }

        // Faces whose alpha is near zero are not emitted at all.
        if (faceAlpha <= 0.004f) return;

        // Map u into the chosen cell of the crack strip.
        float uOffset = 0f, uScale = 1f;
        // Each cell takes 1/cells of the strip, with cell 1 starting at 0; with 8 cells, cell 6
        // maps u into 0.625..0.75.
        if (cell >= 0 && p.cells > 0) {
            uScale = 1f / p.cells;
            uOffset = (cell - 1) * uScale;
        }

        for (int i = 0; i < 4; i++) {
            int c = vc[i];
            // Each corner's alpha is scaled by faceAlpha and capped at 255, and its RGB channels
            // are multiplied only when a multiplier applies.
            int a = Math.round((c >>> 24) * faceAlpha);
            int rgb = c & 0x00FFFFFF;
            if (rgbMul != 1f) {
                int r = Math.round(((rgb >> 16) & 0xFF) * rgbMul);
                int g = Math.round(((rgb >> 8) & 0xFF) * rgbMul);
                int b = Math.round((rgb & 0xFF) * rgbMul);
                rgb = (r << 16) | (g << 8) | b;
            }
            out.addVertex(vx[i], vy[i], vz[i], (Math.min(255, a) << 24) | rgb,
                vu[i] * uScale + uOffset, vv[i], overlay, light, nx, ny, nz);
        }
    }

    /**
     * Whether a UV centre lies on the outer (second) layer of a 64x64 player skin, in skin pixels.
     */
    private static boolean secondLayer(float u, float v) {
        // Ranges are in skin pixels on the 64x64 layout: in the top 16 rows the right half is the
        // hat, and rows 16..31 are all base layer.
        float px = u * 64f, py = v * 64f;
        if (py < 16f) return px >= 32f;                                                   // hat
        if (py < 32f) return false;                                                       // base layer
        if (py < 48f) return px < 16f || (px >= 16f && px < 40f) || (px >= 40f && px < 56f); // right leg, jacket, right sleeve
        return px < 16f || px >= 48f;                                                     // left leg, left sleeve
    }

    /**
     * The per-component path skips the quad buffer and goes straight to the target.
     */
    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        return out.addVertex(x, y, z);
    }

    @Override
    public VertexConsumer setColor(int r, int g, int b, int a) {
        return out.setColor(r, g, b, a);
    }

    @Override
    public VertexConsumer setColor(int color) {
        return out.setColor(color);
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        return out.setUv(u, v);
    }

    @Override
    public VertexConsumer setUv1(int u, int v) {
        return out.setUv1(u, v);
    }

    @Override
    public VertexConsumer setUv2(int u, int v) {
        return out.setUv2(u, v);
    }

    @Override
    public VertexConsumer setNormal(float normalX, float normalY, float normalZ) {
        return out.setNormal(normalX, normalY, normalZ);
    }
}
