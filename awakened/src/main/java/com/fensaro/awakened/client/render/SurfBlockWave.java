/*
 * The surf wave under a rider, as water cubes in the rider's frame (feet at the origin, +z ahead,
 * y up; the ground sits at -base). Shape holds one frame's inputs and the wave's height profile;
 * build lays it as a stepped WaterCubeGrid, and the draw methods add its foam, the breaking lips
 * along the crest and the curtain pouring to the ground.
 */
package com.fensaro.awakened.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.util.Mth;

/**
 * A surf wave: a face rising from the rider's feet to a crest behind them, falling off behind the crest,
 * with chop boiling along the crest, banking with the carve, and lip cubes that curl and break off it.
 */
public final class SurfBlockWave {

    /** Share of a lip's beat over which it grows in before it starts to tip. */
    private static final float LIP_GROW = 0.35F;
    /** Tip of a lip at the end of its beat, in degrees. */
    private static final float LIP_TIP = 75F;

    private SurfBlockWave() {}

    /**
     * One frame's wave, heights measured up from the ground: {@code height} the crest, {@code ride} the
     * water at the feet, {@code base} the feet above the ground. Along z: the crest at {@code crestZ}, the
     * face reaching {@code front} ahead of the feet, {@code back} behind the crest; {@code width} across.
     * The {@code ...Max} values are the top-speed sizes the grid is laid for. {@code scroll} moves the
     * chop, {@code bank} tilts across the carve, {@code boil} and {@code boilRate} size and pace the
     * crest chop, {@code snap} sharpens the height steps, {@code lip} is the crest rise a column needs to
     * curl a lip, {@code beat} is the lip clock and {@code time} the render tick.
     */
    public record Shape(float cube, float height, float ride, float base, float crestZ, float front,
                        float back, float backMax, float width, float widthMax, float scroll, float bank,
                        float boil, float boilRate, float snap, float lip, float beat, float time, int seed) {

        /** Columns laid across the top-speed width; odd, so one runs under the feet. */
        public int cols() {
            return Math.max(1, Mth.ceil(widthMax / cube)) | 1;
        }

        public float halfWidth() {
            return width * 0.5F;
        }

        /** Column {@code k}'s x. */
        float colX(int k) {
            return (k - cols() / 2) * cube;
        }

        /** Water height above the ground at ({@code x}, {@code z}); 0 off the wave. */
        public float heightAt(float x, float z) {
            float hw = halfWidth();
            float ax = Math.abs(x);
            if (ax > hw || z > front || z < crestZ - back) return 0F;
            float h;
            if (z >= 0F) {
                // The face ahead of the feet thins out toward its front edge.
                float t = z / Math.max(0.01F, front);
                h = ride * (1F - t * t);
            } else if (z >= crestZ) {
                // Rising from the feet to the crest.
                h = Mth.lerp(AnimEnvelopes.smooth(z / Math.min(-0.01F, crestZ)), ride, height);
            } else {
                // Falling off behind the crest.
                h = height * (1F - AnimEnvelopes.smooth((crestZ - z) / Math.max(0.01F, back)));
            }
            // Chop boils along the crest and flows back with the scroll.
            float nearCrest = 1F - AnimEnvelopes.smooth(Math.abs(z - crestZ) / (0.5F + back * 0.5F));
            float phase = (seed & 0xFF) * 0.37F;
            h += boil * nearCrest * (0.5F + 0.5F * Mth.sin(x * 2.3F + (z + scroll) * 1.7F + time * boilRate + phase));
            // Banked into the carve, and rounded off at the sides.
            h *= 1F + bank * x / Math.max(0.01F, hw);
            h *= 1F - AnimEnvelopes.smooth((ax / Math.max(0.01F, hw) - 0.7F) / 0.3F);
            return Math.max(0F, h);
        }
    }

    /** The wave as a stepped cube pile, its floor on the ground. */
    public static WaterCubeGrid build(Shape s) {
        float c = s.cube();
        int cols = s.cols();
        int rows = Math.max(1, Mth.ceil((s.front() - s.crestZ() + s.backMax()) / c));
        WaterCubeGrid g = new WaterCubeGrid(cols, rows, c, -s.base());
        // Heights step down from the highest the chop can reach, so the lattice holds still.
        float top = s.height() + s.boil();
        for (int k = 0; k < cols; k++) g.colX(k, s.colX(k));
        for (int r = 0; r < rows; r++) {
            float z = s.front() - (r + 0.5F) * c;
            g.rowZ(r, z);
            for (int k = 0; k < cols; k++) {
                float h = s.heightAt(s.colX(k), z);
                if (h > 0F) g.setStepped(k, r, h, top, s.snap());
            }
        }
        return g;
    }

    /** Whitewater on the pile: strongest on the cubes that stand up toward the crest. */
    public static void drawFoam(PoseStack.Pose pose, VertexConsumer vc, Shape s, WaterCubeGrid pile, WaterMesh.Paint foam) {
        float rise = Math.max(0.1F, s.height() - s.ride());
        pile.drawFoam(pose, vc, foam, (k, r, h) -> 0.8F * Mth.clamp((h - s.ride()) / rise, 0F, 1F));
    }

    /** Whether column {@code k} curls a lip: it lies within the wave and its crest rises by more than {@code lip}. */
    public static boolean hasLip(Shape s, int k) {
        float x = s.colX(k);
        return Math.abs(x) <= s.halfWidth() && s.heightAt(x, s.crestZ()) - s.ride() > s.lip();
    }

    /** Where column {@code k}'s lip stands: on the crest's front edge, in the rider's frame. */
    public static float[] lipPivot(Shape s, int k) {
        float x = s.colX(k);
        return new float[] { x, s.heightAt(x, s.crestZ()) - s.base(), s.crestZ() + s.cube() * 0.5F };
    }

    /** A lip's size at {@code beat} through its cycle (1 is full grown). */
    public static float lipSize(Shape s, float beat) {
        return WaterBlocks.lipSize(s.cube(), beat, LIP_GROW);
    }

    /** The lips along the crest: each grows in on its own beat, then tips forward until it breaks off. */
    public static void drawLips(PoseStack pose, VertexConsumer vc, Shape s, WaterMesh.Paint wet) {
        for (int k = 0; k < s.cols(); k++) {
            if (!hasLip(s, k)) continue;
            float beat = WaterBlocks.lipBeat(s.beat(), s.seed(), k);
            float size = lipSize(s, beat);
            if (size <= 0.01F) continue;
            float[] p = lipPivot(s, k);
            WaterBlocks.tippedCube(pose, vc, wet, null, p[0], p[1], p[2], size, WaterBlocks.lipTip(beat, LIP_GROW, LIP_TIP));
        }
    }

    /**
     * The pour from under the wave down to the ground ({@code top} to {@code bottom}, both heights in the
     * rider's frame): slabs streaming down at {@code fall} blocks a tick, swept back by {@code poke} as they
     * drop; narrowing into the air, or spreading into a splash where it meets the ground.
     */
    public static void drawCurtain(PoseStack.Pose pose, VertexConsumer vc, Shape s, WaterMesh.Paint wet,
                                   float top, float bottom, float fall, float poke, boolean grounded) {
        float drop = top - bottom;
        float c = s.cube();
        if (drop <= 0.01F) return;
        float half = s.halfWidth() * 0.6F;
        float z0 = s.crestZ() * 0.5F;
        float off = WaterBlocks.flowOffset(s.time(), fall, c, 0F);
        int n = Mth.ceil(drop / c) + 1;
        for (int i = 0; i < n; i++) {
            float hi = Math.min(top, top - (i - 1) * c - off);
            float lo = Math.max(bottom, hi - c);
            if (hi - lo <= 0.01F) continue;
            float t = (top - (hi + lo) * 0.5F) / drop;
            float z = z0 - poke * t * t;
            float w = grounded ? half : half * (1F - 0.6F * t);
            WaterMesh.box(pose, vc, wet, -w, lo, z - c * 0.5F, w, hi, z + c * 0.5F);
        }
        if (grounded) {
            // The splash: a low slab spread wide where the pour lands.
            float z = z0 - poke;
            WaterMesh.box(pose, vc, wet, -half * 1.6F, bottom, z - c, half * 1.6F, bottom + c * 0.3F, z + c);
        }
    }
}
