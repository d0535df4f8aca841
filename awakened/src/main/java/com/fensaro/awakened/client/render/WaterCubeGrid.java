/*
 * A rectangular field of water cubes is kept as per-cell heights in column-major arrays, with an x
 * per column, a z per row, an optional lazily made per-cell floor and a per-cell foam flash.
 * Callers fill heights with set or setStepped, and may place columns, rows and floors, before
 * drawing. drawWater emits each laid cube as a capped box and adds side walls only where the
 * neighboring cell does not already reach its top. drawFoam lays a thin sliver on each laid cube's
 * surface, its strength from a Cap plus the cube's flash. Out-of-range cells read as height 0, so
 * the grid's outer walls are always drawn.
 */
package com.fensaro.awakened.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Arrays;

import net.minecraft.util.Mth;

/**
 * A 2D grid of water pixel-cubes forming a pool: per-cube heights, optional per-cube floors and
 * per-cube foam flash, drawn as a water body pass and a separate foam pass.
 */
public final class WaterCubeGrid {

    /** Cubes no taller than this are treated as empty. */
    private static final float MIN_HEIGHT = 0.02f;

    /**
     * Both counts are clamped to at least 1 by the constructor.
     */
    private final int cols;
    private final int rows;
    /** Cube side length. */
    private final float cube;
    /** Floor elevation shared by every cube that has no floor of its own. */
    private final float base;
    /** Per-column x positions. */
    private final float[] xs;
    /** Per-row z positions. */
    private final float[] zs;

    /**
     * Heights above the cell's floor; 0 marks an empty cell that is never drawn.
     */
    private final float[][] h; // [col][row]
    /**
     * Extra foam strength added to the Cap value in drawFoam.
     */
    private final float[][] flash; // [col][row]
    /**
     * Per-cube floor elevation, or null while the whole grid shares {@link #base}.
     */
    private float[][] floors;

    /** A foam pass's per-cube strength. */
    @FunctionalInterface
    public interface Cap {
        /**
         * Adds no base foam, so only flashed cubes show foam.
         */
        Cap NONE = (k, r, h) -> 0f;

        /**
         * Receives the column, the row and that cube's height.
         */
        float at(int k, int r, float height);
    }

    /**
     * Every column and row coordinate starts at 0 until centered, colX or rowZ sets it.
     */
    public WaterCubeGrid(int cols, int rows, float cube, float base) {
        this.cols = Math.max(1, cols);
        this.rows = Math.max(1, rows);
        this.cube = cube;
        this.base = base;
        this.xs = new float[this.cols];
        this.zs = new float[this.rows];
        this.h = new float[this.cols][this.rows];
        this.flash = new float[this.cols][this.rows];
    }

    /** Grid centered on the origin with square {@code cube×cube} cells. */
    public static WaterCubeGrid centered(int cols, int rows, float cube, float base) {
        WaterCubeGrid g = new WaterCubeGrid(cols, rows, cube, base);
        // Example: 4 columns with cube 0.2 give x at −0.4, −0.2, 0 and 0.2; an odd count puts the
        // middle column exactly at 0.
        for (int k = 0; k < g.cols; k++) g.xs[k] = (k - g.cols / 2) * cube;
        for (int r = 0; r < g.rows; r++) g.zs[r] = (r - g.rows / 2) * cube;
        return g;
    }

    public int cols() {
        return cols;
    }

    public int rows() {
        return rows;
    }

    public float cube() {
        return cube;
    }

    public float base() {
        return base;
    }

    /**
     * Set the x of a column / the z of a row.
     */
    public void colX(int k, float x) {
        xs[k] = x;
    }

    public void rowZ(int r, float z) {
        zs[r] = z;
    }

    public float x(int k) {
        return xs[k];
    }

    public float z(int r) {
        return zs[r];
    }

    public float height(int k, int r) {
        // Out-of-range cells read as empty, which makes coveredTo draw the walls on the grid's
        // edge.
        return k >= 0 && r >= 0 && k < cols && r < rows ? h[k][r] : 0f;
    }

    public float flash(int k, int r) {
        // No bounds check, unlike height.
        return flash[k][r];
    }

    /** Set one cube's floor elevation (by default every cube rests on {@link #base}). */
    public void floor(int k, int r, float y) {
        if (floors == null) {
            floors = new float[cols][rows];
            // Filled with base first, so cells never given a floor keep the shared elevation.
            for (float[] col : floors) Arrays.fill(col, base);
        }
        floors[k][r] = y;
    }

    public float floor(int k, int r) {
        return floors == null ? base : floors[k][r];
    }

    /**
     * How high a neighbor covers a side face that starts at {@code from}: its own top if it is
     * laid and higher, otherwise {@code from}.
     */
    private float coveredTo(int k, int r, float from) {
        float hn = height(k, r);
        // Example: this cube's wall starts at 0, and a neighbor on floor 0 with height 0.3 covers
        // it to 0.3, so only the band from 0.3 to this cube's top gets a face.
        return hn <= 0f ? from : Math.max(from, floor(k, r) + hn);
    }

    public void set(int k, int r, float height) {
        // Heights at or below 0.02, negatives included, empty the cell.
        h[k][r] = height > MIN_HEIGHT ? height : 0f;
    }

    /**
     * Set a cube's height from {@code top} down toward {@code target}, snapped to cube steps, and
     * its flash from the snapped step. A result no taller than the minimum leaves the cube untouched.
     */
    public void setStepped(int k, int r, float target, float top, float snap) {
        // Example: cube 0.1, top 1.0 and target 0.75 give depth 2.5, so n = 2 and the height is
        // 1.0 − 0.1 × (2 + snapStep(0.5, snap)).
        float depth = (top - target) / cube;
        int n = Mth.floor(depth);
        float step = WaterBlocks.snapStep(depth - n, snap);
        float hq = top - cube * (n + step);
        // Unlike set, a result that is too small leaves the old height and flash in place instead
        // of emptying the cell.
        if (hq > MIN_HEIGHT) {
            h[k][r] = hq;
            flash[k][r] = WaterBlocks.slideFlash(step);
        }
    }

    public void flash(int k, int r, float amount) {
        flash[k][r] = amount;
    }

    // ── Paint ──────────────────────────────────────────────────────────

    /**
     * Body pass at the paint's own color, without height shading; {@code underside} adds the
     * bottom faces.
     */
    public void drawWater(PoseStack.Pose pose, VertexConsumer vc, WaterMesh.Paint water, boolean underside) {
        // A shadeTop of 0 tells emit to skip tinting.
        emit(pose, vc, water, 0, 0, 0f, underside);
    }

    /** Body pass shaded per height on a deep→crest palette. */
    public void drawWater(PoseStack.Pose pose, VertexConsumer vc, WaterMesh.Paint water,
                          int deepRgb, int crestRgb, float shadeTop, boolean underside) {
        // The clamp keeps shading on and the height ratio's divisor away from zero.
        emit(pose, vc, water, deepRgb, crestRgb, Math.max(0.1f, shadeTop), underside);
    }

    /**
     * The body pass: every laid cube as a box with its top (and optionally bottom) cap, plus the
     * side faces its neighbors do not cover; {@code shadeTop > 0} tints each cube by its height.
     */
    private void emit(PoseStack.Pose pose, VertexConsumer vc, WaterMesh.Paint water,
                      int deepRgb, int crestRgb, float shadeTop, boolean underside) {
        float half = cube * 0.5f;

        // Rows/columns may be laid in descending coordinate order, so pick the face that points
        // toward each index neighbor from the actual coordinate direction.
        boolean rowsUp = rows < 2 || zs[1] >= zs[0];
        boolean colsUp = cols < 2 || xs[1] >= xs[0];
        // face bits: 4 / 8 = the two z sides, 16 / 32 = the two x sides
        int prevRow = rowsUp ? 8 : 4, nextRow = rowsUp ? 4 : 8;
        int nextCol = colsUp ? 16 : 32, prevCol = colsUp ? 32 : 16;
        // 1 = top cap, 2 = bottom cap
        int caps = 1 | (underside ? 2 : 0);

        for (int k = 0; k < cols; k++) {
            float x = xs[k];
            for (int r = 0; r < rows; r++) {
                float hq = h[k][r];
                if (hq <= 0f) continue;

                float z = zs[r];
                // The ratio is 0 for a flat cube and 1 for a cube as tall as shadeTop.
                WaterMesh.Paint paint = shadeTop > 0f
                        ? water.tint(WaterMesh.mix(deepRgb, crestRgb, hq / shadeTop))
                        : water;
                // the column rises from this cube's own floor
                float floor = floor(k, r);
                float top = floor + hq;

                WaterMesh.box(pose, vc, paint, x - half, floor, z - half, x + half, top, z + half, caps);

                // side faces only where a neighbor does not cover the wall up to this cube's top
                side(pose, vc, paint, x, z, half, top, coveredTo(k, r - 1, floor), prevRow);
                side(pose, vc, paint, x, z, half, top, coveredTo(k, r + 1, floor), nextRow);
                side(pose, vc, paint, x, z, half, top, coveredTo(k + 1, r, floor), nextCol);
                side(pose, vc, paint, x, z, half, top, coveredTo(k - 1, r, floor), prevCol);
            }
        }
    }

    private void side(PoseStack.Pose pose, VertexConsumer vc, WaterMesh.Paint paint,
                      float x, float z, float half, float top, float from, int face) {
        // Bands of 0.01 or thinner are skipped.
        if (top - from > 0.01f) {
            WaterMesh.box(pose, vc, paint, x - half, from, z - half, x + half, top, z + half, face);
        }
    }

    /**
     * The foam pass: one thin top-capped sliver per laid cube, straddling its surface, with
     * opacity from {@code cap} plus the cube's flash.
     */
    public void drawFoam(PoseStack.Pose pose, VertexConsumer vc, WaterMesh.Paint foam, Cap cap) {
        // Inset 0.02 inside the cube's footprint on each side.
        float half = cube * 0.5f - 0.02f;
        float a0 = foam.opacity();

        for (int h0 = 0; h0 < cols; h0++) {
            float x = xs[h0];
            for (int r = 0; r < rows; r++) {
                float hq = h[h0][r];
                if (hq <= 0f) continue;

                // Example: base opacity 0.4, cap 0.5 and no flash give 0.2; the sum is clamped to
                // 1, and anything under 0.03 is skipped.
                float a = a0 * Math.min(1f, cap.at(h0, r, hq) + flash[h0][r]);
                if (a < 0.03f) continue;

                float z = zs[r];
                // centered on the body's surface, top cap only
                float top = floor(h0, r) + 0.01f + hq;
                WaterMesh.box(pose, vc, foam.alpha(a), x - half, top - 0.02f, z - half, x + half, top, z + half,
                        1);
            }
        }
    }
}
