/*
 * Builds animated water shapes out of cubes drawn through WaterMesh.box and boxCentered, with
 * every foam layer routed through WaterFramePass.foam as a second box in its own pass. Shapes are
 * described by small records (Column, Chain) or plain parameters, and motion comes from time
 * wrapped on a fixed pitch, so cubes scroll smoothly and one new cube enters as another leaves.
 * Each cube carries an integer id that stays fixed across frames, so WaterMesh.noise01 keyed on it
 * gives the same size, phase, jitter or foam choice every frame. Rotated cubes are drawn on a pose
 * from turned, which works on pose.copy(), while the PoseStack form of tippedCube pushes and pops
 * around its own transform. columnCubes produces column geometry without drawing, and column draws
 * from it.
 */
package com.fensaro.awakened.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.function.Consumer;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.BlockAndTintGetter;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Water shapes built from hard cubes drawn by {@link WaterMesh#box}: single cubes, tipped cubes, chains of cubes
 * along a {@link WaterMesh.Spine}, swirling columns, rings of spires and puddle grids. Animation comes from offsets
 * of time that wrap on a fixed grid, and per-cube variety from {@link WaterMesh#noise01} keyed on stable ids.
 */
public final class WaterBlocks {
    private WaterBlocks() {}

    /** How far foam caps and grids rest clear of the surface they belong to. */
    public static final float REST_LIFT = 0.01f;

    // ---- lighting ----------------------------------------------------------------------------------------------

    /** World light at a point. */
    public static int lightAt(BlockAndTintGetter level, double x, double y, double z) {
        // BlockPos.containing floors each coordinate to the block holding the point, and
        // getLightColor packs that block's block and sky light into one int.
        return LevelRenderer.getLightColor(level, BlockPos.containing(x, y, z));
    }

    /** How far above the point {@link #lightAbove} samples. */
    private static final double LIGHT_LIFT = 0.2;

    /** World light 0.2 blocks up — the crown of a free shape. */
    public static int lightAbove(BlockAndTintGetter level, double x, double y, double z) {
        return lightAt(level, x, y + LIGHT_LIFT, z);
    }

    /** Share of a cube's loosening over which its foam flash fades out. */
    private static final float LOOSE_FLASH = 0.4f;

    // ---- easing and timing -------------------------------------------------------------------------------------

    /** Smoothstep of {@code f} sharpened around 0.5 by {@code snap}, clamped to 0..1. */
    public static float snapStep(float f, float snap) {
        // Reaches 0 at f = 0.5 - 0.5/snap and 1 at 0.5 + 0.5/snap, so snap 1 is plain smoothstep.
        // With snap 2 and f 0.6, k = 0.7 and the result is 0.49 * 1.6 = 0.784.
        float k = Mth.clamp((f - 0.5f) * snap + 0.5f, 0f, 1f);
        return k * k * (3f - 2f * k);
    }

    /** Parabola peaking at 1 halfway through a 0..1 step, 0 at both ends. */
    public static float slideFlash(float step) {
        // Step 0.25 gives 0.1875 * 4 = 0.75. Steps outside 0..1 go negative.
        return step * (1f - step) * 4f;
    }

    /** Distance travelled at {@code speed} plus {@code phase}, wrapped into 0..gap. */
    public static float flowOffset(float time, float speed, float gap, float phase) {
        float off = time * speed + phase;
        // Floor-based wrap stays in 0..gap even for negative offsets: off -0.5 with gap 1.2 floors
        // to -1 and gives 0.7. Time 3, speed 1 and gap 1.2 give 3 - 2 * 1.2 = 0.6.
        return off - Mth.floor(off / gap) * gap;
    }

    /** Yaw in degrees facing outward from the axis at angle {@code a}. */
    public static float yawOutward(float a) {
        // At a = 0 this gives atan2(-1, 0) = -90 degrees; at a = pi/2 it gives atan2(0, 1) = 0.
        return (float) Math.toDegrees(Math.atan2(-Mth.cos(a), Mth.sin(a)));
    }

    // ---- building blocks ---------------------------------------------------------------------------------------

    /** A centred cube of half-size {@code hs}, with an optional foam pass over the same box. */
    public static void cube(
        PoseStack.Pose pose, VertexConsumer vc, WaterMesh.Paint water, WaterMesh.Paint foam,
        float cx, float cy, float cz, float hs
    ) {
        WaterMesh.boxCentered(pose, vc, water, cx, cy, cz, hs, hs, hs);
        if (foam != null) {
            // The foam box is built in the callback from the pose and consumer WaterFramePass.foam
            // hands in, not the outer ones.
            WaterFramePass.foam(pose, vc, (fp, fvc) -> WaterMesh.boxCentered(fp, fvc, foam, cx, cy, cz, hs, hs, hs));
        }
    }

    /** A cube standing at a point and tipped forward about X by {@code tipDeg}, with an optional foam cap on top. */
    public static void tippedCube(
        PoseStack ps, VertexConsumer vc, WaterMesh.Paint water, WaterMesh.Paint foamCap,
        float px, float py, float pz, float size, float tipDeg
    ) {
        // Must stay paired with the popPose below, or the translate and tip leak into whatever the
        // caller draws next.
        ps.pushPose();
        ps.translate(px, py, pz);
        // Rotating after translating tips the cube about its own base point instead of the pose
        // origin.
        ps.mulPose(Axis.XP.rotationDegrees(tipDeg));
        float hs = size * 0.5f;
        // The box stands on the point and reaches back along -Z, so the X-axis tip pivots on its
        // front bottom edge. Size 0.4 gives x -0.2..0.2, y 0..0.4, z -0.4..0.
        WaterMesh.box(ps.last(), vc, water, -hs, 0f, -size, hs, size, 0f);
        if (foamCap != null) {
            // The cap is a slab 0.025 thick straddling the top face, from size - 0.02 to size +
            // 0.005, inset by REST_LIFT on the x and z sides.
            WaterFramePass.foam(ps.last(), vc, (fp, fvc) -> WaterMesh.box(fp, fvc, foamCap, -hs + REST_LIFT,
                size - REST_LIFT * 2, -size + REST_LIFT, hs - REST_LIFT, size + REST_LIFT * 0.5f, -REST_LIFT, 1));
        }
        ps.popPose();
    }

    /** {@link #tippedCube(PoseStack, VertexConsumer, WaterMesh.Paint, WaterMesh.Paint, float, float, float, float,
     *  float)} on a single pose, without a pose stack. */
    public static void tippedCube(
        PoseStack.Pose pose, VertexConsumer vc, WaterMesh.Paint water, WaterMesh.Paint foamCap,
        float px, float py, float pz, float size, float tipDeg
    ) {
        // Same transform as the PoseStack form, built with turned; rotationX takes radians, hence
        // the conversion from tipDeg.
        PoseStack.Pose p = turned(pose, new Vector3f(px, py, pz), new Quaternionf().rotationX(tipDeg * Mth.DEG_TO_RAD));
        float hs = size * 0.5f;
        WaterMesh.box(p, vc, water, -hs, 0f, -size, hs, size, 0f);
        if (foamCap != null) {
            WaterFramePass.foam(p, vc, (fp, fvc) -> WaterMesh.box(fp, fvc, foamCap, -hs + REST_LIFT,
                size - REST_LIFT * 2, -size + REST_LIFT, hs - REST_LIFT, size + REST_LIFT * 0.5f, -REST_LIFT, 1));
        }
    }

    // ---- lip cubes -----------------------------------------------------------------------------------------------

    /** Per-cube beat: {@code phase} shifted by a seeded offset, wrapped into 0..1. */
    public static float lipBeat(float phase, int seed, int k) {
        // noise01 with salt 71 is the same draw lipBroke uses, so a cube's beat and its wrap test
        // agree.
        float v = phase + WaterMesh.noise01(seed, k, 71);
        // Phase 0.8 with a seeded offset of 0.5 gives 1.3, wrapped to 0.3.
        return v - Mth.floor(v);
    }

    /** Whether cube {@code k}'s beat wrapped between phases {@code from} and {@code to}. */
    public static boolean lipBroke(float from, float to, int seed, int k) {
        float n = WaterMesh.noise01(seed, k, 71);
        // True when the integer part changed, which is when the beat passed 1 and restarted. With
        // offset 0.5, from 0.4 and to 0.6 floor to 0 and 1, so it broke; any step of 1 or more
        // always breaks.
        return Mth.floor(to + n) != Mth.floor(from + n);
    }

    /** Size of a lip cube growing in over the first {@code grow} of its beat. */
    public static float lipSize(float cube, float beat, float grow) {
        float g = Mth.clamp(beat / grow, 0f, 1f);
        // Smoothstep of the grown share, full size once beat reaches grow. Cube 0.3, grow 0.25 and
        // beat 0.125 give g = 0.5 and size 0.3 * 0.25 * 2 = 0.15.
        return cube * g * g * (3f - 2f * g);
    }

    /** Tip angle of a lip cube, rising quadratically to {@code maxDeg} after it has grown. */
    public static float lipTip(float beat, float grow, float maxDeg) {
        // Stays 0 while the cube is still growing (beat <= grow), so growth and tipping split the
        // beat. Grow 0.25 and beat 0.625 give t = 0.5 and a tip of maxDeg * 0.25.
        float t = Mth.clamp((beat - grow) / (1f - grow), 0f, 1f);
        return maxDeg * t * t;
    }

    // ---- columns -----------------------------------------------------------------------------------------------

    /** A swirling column — {@link Column} — tapered by {@code taper}. */
    public static void column(
        PoseStack.Pose pose, VertexConsumer vc, WaterMesh.Paint water, WaterMesh.Paint edge,
        Column c, WaterMesh.Spine.Radius taper
    ) {
        column(pose, vc, water, edge, c, taper, null);
    }

    /** {@link #column} with an {@code axis} that offsets each level off-centre. */
    public static void column(
        PoseStack.Pose pose, VertexConsumer vc, WaterMesh.Paint water, WaterMesh.Paint edge,
        Column c, WaterMesh.Spine.Radius taper, Bend axis
    ) {
        // With no loosen every cube reads 0, so all are drawn solid and drift has no effect.
        column(pose, vc, water, edge, c, taper, axis, null, 0f);
    }

    /**
     * {@link #column} with a {@code loosen}: each cube's loosening in 0..1, from {@code (ring, index, fraction-up)}.
     * Loose cubes drift outward by up to {@code drift} blocks, shrink and fade; fully loosened cubes are skipped.
     */
    public static void column(
        PoseStack.Pose pose, VertexConsumer vc, WaterMesh.Paint water, WaterMesh.Paint edge,
        Column c, WaterMesh.Spine.Radius taper, Bend axis, Loosen loosen, float drift
    ) {
        // Scratch rotation and position reused for every cube; turned reads them into the new pose
        // before the next cube overwrites them.
        Quaternionf q = new Quaternionf();
        Vector3f at = new Vector3f();
        columnCubes(c, taper, axis, cb -> {
            // columnCubes returns early for heights of 0.02 or less, so this division never sees a
            // zero height.
            float loose = loosen == null ? 0f : loosen.at(cb.ring(), cb.index(), cb.mid() / c.height());
            if (loose >= 1f) return;
            float out = cb.out() + drift * loose;                         // loose cubes drift outward
            // Only the horizontal place moves here; heights are given to the box directly in
            // column space.
            at.set(cb.axisX() + Mth.cos(cb.angle()) * out, 0f, cb.axisZ() + Mth.sin(cb.angle()) * out);
            // rotationY(-angle) maps local +X to (cos angle, 0, sin angle), so each cube's local X
            // faces straight out from the axis.
            q.rotationY(-cb.angle());
            PoseStack.Pose p = turned(pose, at, q);
            float hs = cb.hs();
            if (loose > 0f) {
                // Loose cubes become centred cubes at the slab's middle, shrinking linearly:
                // loosening 0.5 halves hs.
                looseCube(p, vc, water, edge, cb.mid(), hs * (1f - loose), loose);
                return;
            }
            float yb = cb.bottom(), y1 = cb.top();
            // The box fills the slab from bottom to top while hs, varied per cube by its grow
            // draw, sets only the footprint.
            WaterMesh.box(p, vc, water, -hs, yb, -hs, hs, y1, hs);
            // The crown is always foamed; the body foams on a seeded share.
            boolean white = edge != null && (cb.crown()
                || WaterMesh.noise01(c.seed(), cb.ring() * 31 + cb.index(), 23) < c.foamShare());
            if (white) WaterFramePass.foam(p, vc, (fp, fvc) -> WaterMesh.box(fp, fvc, edge, -hs, yb, -hs, hs, y1, hs));
        });
    }

    /**
     * One cube of {@link Column} geometry as laid out by {@link #columnCubes}: its level {@code ring}, its
     * {@code index} within the level, its angle and distance {@code out} around the axis at
     * ({@code axisX}, {@code axisZ}), its vertical span, half-size {@code hs}, and whether it sits in the top level.
     */
    public record ColumnCube(
        int ring,
        int index,
        float angle,
        float out,
        float axisX,
        float axisZ,
        float bottom,
        float top,
        float hs,
        boolean crown
    ) {
        /** Centre height of the slab. */
        public float mid() {
            // The clipped slab's middle, not the unclipped level's, so a level entering through
            // the floor centres on its visible part.
            return (bottom + top) * 0.5f;
        }

        /** Centre of the slab in {@link #column} space. */
        public Vector3f center() {
            // Same placement as column uses for a held-fast cube, plus the slab's centre height.
            return new Vector3f(axisX + Mth.cos(angle) * out, mid(), axisZ + Mth.sin(angle) * out);
        }
    }

    /** Hands every cube of {@link #column}'s layout to {@code each}, without drawing anything. */
    public static void columnCubes(Column c, WaterMesh.Spine.Radius taper, Bend axis, Consumer<ColumnCube> each) {
        // The 0.05 floor keeps the level count bounded for tiny or zero cube sizes.
        float cube = Math.max(0.05f, c.cube());
        float h = c.height();
        if (h <= 0.02f) return;
        float climbed = c.time() * c.rise();
        int first = Mth.floor(climbed / cube);
        // Time 10.5, rise 0.3 and cube 0.25 give climbed 3.15, first 12 and off 0.15, so levels
        // start at -0.1, 0.15, 0.4 and so on.
        float off = climbed - first * cube;
        Vector3f at = new Vector3f();                              // scratch for the axis offset
        // One extra level below the ground climbs in through the floor as the stack scrolls up.
        for (int j = 0;; j++) {
            float y0 = off + (j - 1) * cube;
            if (y0 >= h) break;
            float y1 = Math.min(h, y0 + cube), yb = Math.max(0f, y0);    // clipped to floor and top
            // Drops slivers, such as a level that has just begun to rise through the floor.
            if (y1 - yb < 0.02f) continue;
            // When climbed passes a cube multiple, first and the level's j both rise by one, so
            // the same physical level keeps its id.
            int id = j - first;                                     // stable across frames
            float mid = (yb + y1) * 0.5f;
            // A negative taper is clamped to zero radius, which collapses that level to a single
            // cube on the axis.
            float r = c.radius() * (taper == null ? 1f : Math.max(0f, taper.at(mid / h)));
            boolean top = y1 >= h - 0.001f;
            float bx = 0f, bz = 0f;
            if (axis != null) {
                axis.offset(mid, at.zero());
                bx = at.x;
                bz = at.z;
            }
            // Radius 0.5 with cube 0.25 gives 2 * pi * 0.5 / 0.25 = 12.57, rounded to 13 cubes;
            // any radius under half a cube gives one.
            int n = r < cube * 0.5f ? 1 : Math.max(3, Math.round((float) (2 * Math.PI) * r / cube));
            // Parity of the stable id, so a level keeps its spin direction as it climbs.
            float dir = (id & 1) == 0 ? 1f : -1f;                   // neighbouring levels spin opposite ways
            // A seeded start angle per level keeps levels from lining up.
            float spin = c.time() * c.churn() * dir + (float) (Math.PI * 2) * WaterMesh.noise01(c.seed(), id, 21);
            for (int i = 0; i < n; i++) {
                // Per-cube footprint scale between 0.85 and 1.15 of half a cube.
                float grow = 0.85f + 0.3f * WaterMesh.noise01(c.seed(), id * 31 + i, 22);
                each.accept(new ColumnCube(id, i, spin + (float) (Math.PI * 2) * i / n,
                    n == 1 ? 0f : r, bx, bz, yb, y1, cube * 0.5f * grow, top));   // a single cube sits on the axis
            }
        }
    }

    /** A loosening cube centred at height {@code y}: faded water, with a foam flash early in its loosening. */
    private static void looseCube(
        PoseStack.Pose p, VertexConsumer vc, WaterMesh.Paint water, WaterMesh.Paint foam,
        float y, float hs, float loose
    ) {
        if (hs < 0.01f) return;
        // Opacity holds full until loosening 0.5, then falls linearly: loosening 0.75 keeps half
        // the water's opacity.
        WaterMesh.Paint w = water.alpha(water.opacity() * Math.min(1f, 2f * (1f - loose)));
        // Centred on y, so the cube shrinks about the slab's middle instead of sinking to its
        // floor.
        WaterMesh.box(p, vc, w, -hs, y - hs, -hs, hs, y + hs, hs);
        // Flash starts at 1 and is gone by loosening 0.4: loosening 0.2 gives 0.5.
        float flash = 1f - loose / LOOSE_FLASH;
        if (foam != null && flash > 0f) {
            WaterMesh.Paint white = foam.alpha(foam.opacity() * flash);
            WaterFramePass.foam(p, vc, (fp, fvc) -> WaterMesh.box(fp, fvc, white, -hs, y - hs, -hs, hs, y + hs, hs));
        }
    }

    /**
     * A ring of spires about {@code radius}: each cube with its own seeded height, bobbing on its own seeded phase,
     * and a seeded share of them foam-capped.
     */
    public static void ring(
        PoseStack.Pose pose, VertexConsumer vc, WaterMesh.Paint water, WaterMesh.Paint edge,
        float radius, float cube, float height, float bob, float foamShare, float time, int seed
    ) {
        if (radius <= 0.01f || height <= 0.02f) return;
        // Radius 1 with cube 0.3 gives 20.9, rounded to 21; small rings are held to at least 6
        // spires.
        int n = Math.max(6, Math.round((float) (2 * Math.PI) * radius / cube));
        float hs = cube * 0.5f;
        Quaternionf q = new Quaternionf();                         // scratch rotation
        Vector3f at = new Vector3f();
        for (int i = 0; i < n; i++) {
            // The seeded nudge is under a third of the spacing, so neighbouring spires keep their
            // order around the ring.
            float a = (float) (2 * Math.PI) * (i + 0.3f * WaterMesh.noise01(seed, i, 31)) / n;   // seeded, never aligned
            // Base height runs 60 to 100 percent of height, plus a slow sine bob of up to bob
            // blocks that can pull a spire under the 0.02 cut below.
            float hi = height * (0.6f + 0.4f * WaterMesh.noise01(seed, i, 32))
                + bob * Mth.sin(time * 0.3f + (float) (2 * Math.PI) * WaterMesh.noise01(seed, i, 33));
            if (hi <= 0.02f) continue;
            at.set(Mth.cos(a) * radius, 0f, Mth.sin(a) * radius);
            // Same outward turn as column cubes, so each spire's local X faces away from the
            // centre.
            q.rotationY(-a);
            PoseStack.Pose p = turned(pose, at, q);
            WaterMesh.box(p, vc, water, -hs, 0f, -hs, hs, hi, hs);
            // Cap slab sits across the spire's top, from hi - 0.02 to hi + 0.005, inset by
            // REST_LIFT on the x and z sides.
            if (edge != null && WaterMesh.noise01(seed, i, 34) < foamShare)
                WaterFramePass.foam(p, vc, (fp, fvc) -> WaterMesh.box(fp, fvc, edge, -hs + REST_LIFT, hi - REST_LIFT * 2,
                    -hs + REST_LIFT, hs - REST_LIFT, hi + REST_LIFT * 0.5f, hs - REST_LIFT, 1));
        }
    }

    // ---- recipes -----------------------------------------------------------------------------------------------

    /** A round puddle with a ragged seeded edge and seeded depths, as a centred {@link WaterCubeGrid}. */
    public static WaterCubeGrid puddle(float radius, float cube, float depth, float ragged, int seed) {
        // Cells reaching the radius on each side of the centre: radius 1 with cube 0.25 gives half
        // 4 and a 9 by 9 grid.
        int half = Math.max(0, (int) Math.ceil(radius / cube));
        WaterCubeGrid g = WaterCubeGrid.centered(2 * half + 1, 2 * half + 1, cube, 0.01f);
        for (int k = 0; k < g.cols(); k++) for (int r = 0; r < g.rows(); r++) {
            float x = g.x(k), z = g.z(r);
            // Each cell gets its own shrunk edge: ragged 0.3 gives edges between 0.7 and 1 times
            // radius.
            float edge = radius * (1f - ragged * WaterMesh.noise01(seed, k * 97 + r, 41));
            // Cells outside the edge are left as the grid leaves them.
            if (x * x + z * z > edge * edge) continue;
            // Key k * 97 + r is distinct per cell while the grid has fewer than 97 rows; depths
            // span 60 to 100 percent of depth.
            g.set(k, r, depth * (0.6f + 0.4f * WaterMesh.noise01(seed, k * 97 + r, 42)));
        }
        return g;
    }

    /** A copy of {@code pose} translated to {@code at} and rotated by {@code q}. */
    private static PoseStack.Pose turned(PoseStack.Pose pose, Vector3f at, Quaternionf q) {
        PoseStack.Pose p = pose.copy();
        // Translation then rotation, so the shape turns about its new origin at the given point.
        p.pose().translate(at.x, at.y, at.z).rotate(q);
        // The normal matrix takes only the rotation, since translation does not move normals.
        p.normal().rotate(q);
        return p;
    }

    // ---- chains ------------------------------------------------------------------------------------------------

    /**
     * A water chain — {@link #chain}: cubes down a {@link #spine()} at a fixed {@link #gap()} pitch, sliding along
     * it by {@link #flow()}.
     */
    public record Chain(
        WaterMesh.Spine spine, float length, float gap, float flow, float jitter, float roll, float foamShare,
        boolean align, int seed
    ) {
        /** A chain following a spine {@code length} blocks at a fixed {@code gap} pitch, aligned and unfoamed. */
        public static Chain along(WaterMesh.Spine spine, float length, float gap) {
            return new Chain(spine, length, gap, 0f, 0f, 0f, 0f, true, 0);
        }

        /** Slides the cubes {@code t} blocks along the line. */
        public Chain flowing(float t) { return new Chain(spine, length, gap, t, jitter, roll, foamShare, align, seed); }

        /** Seeded offsets of each cube's centre by up to {@code jitter}, and twists about its axis by up to
         *  {@code roll} degrees. */
        public Chain rough(float jitter, float roll) {
            // Each wither returns a new Chain with one field swapped, so a base chain can be
            // varied per call without changing it.
            return new Chain(spine, length, gap, flow, jitter, roll, foamShare, align, seed);
        }

        /** The seeded fraction of cubes drawn with foam. */
        public Chain foamed(float foamShare) {
            return new Chain(spine, length, gap, flow, jitter, roll, foamShare, align, seed);
        }

        /** Whether each cube is turned onto the spine's tangent. */
        public Chain aligned(boolean align) {
            return new Chain(spine, length, gap, flow, jitter, roll, foamShare, align, seed);
        }

        /** The seed for every per-cube {@code noise01} draw. */
        public Chain seeded(int seed) {
            return new Chain(spine, length, gap, flow, jitter, roll, foamShare, align, seed);
        }
    }

    /** Opacity of a chain cube at its centre, 0..1. */
    @FunctionalInterface
    public interface Fade {
        float at(Vector3f point);
    }

    /** {@link #chain} without a fade. */
    public static void chain(
        PoseStack.Pose pose, VertexConsumer vc, WaterMesh.Paint water, WaterMesh.Paint edge, Chain c
    ) {
        chain(pose, vc, water, edge, c, null);
    }

    /**
     * Draws a {@link Chain}. With a {@link Fade}, cubes below 0.02 opacity are skipped and the rest thinned.
     */
    public static void chain(
        PoseStack.Pose pose, VertexConsumer vc, WaterMesh.Paint water, WaterMesh.Paint edge,
        Chain c, Fade fade
    ) {
        // Floor on the pitch bounds how many cubes one chain can draw.
        float gap = Math.max(0.05f, c.gap());
        float len = c.length();
        if (len <= 0.01f) return;
        int first = Mth.floor(c.flow() / gap);
        // Like flowOffset but keeps first for ids. Flow 1.0 and gap 0.3 give first 3 and off 0.1;
        // at flow 1.3, first is 4, the cube at 0.1 is new with id -4, and the old id -3 has moved
        // to 0.4.
        float off = c.flow() - first * gap;
        // Gap 0.3 on a length of 6 gives 0.0125, a step well inside one cube's share of the spine.
        float eps = Math.min(0.02f, gap / len * 0.25f);            // tangent step for the alignment turn
        Quaternionf q = new Quaternionf();                         // scratch rotation
        for (int i = 0; ; i++) {
            float d = off + i * gap;                               // cube centre, blocks along the line
            // Uses >, so a cube landing exactly on the end is still visited, then dropped by the
            // edge fade.
            if (d > len) break;
            int id = i - first;                                    // stable across frames
            float t = d / len;                                     // parameter along the spine
            // Gap 0.3 and d 0.1 scale the cube to a third of its spine radius.
            float edgeFade = Math.min(1f, Math.min(d, len - d) / gap);   // cubes shrink within a gap of either end
            float hs = c.spine().radius(t) * edgeFade;
            if (hs < 0.01f) continue;
            Vector3f p = c.spine().center(t);
            // Each axis moves by up to plus or minus jitter, from three separate salts.
            if (c.jitter() > 0f) p.add(
                c.jitter() * (2f * WaterMesh.noise01(c.seed(), id, 11) - 1f),
                c.jitter() * (2f * WaterMesh.noise01(c.seed(), id, 12) - 1f),
                c.jitter() * (2f * WaterMesh.noise01(c.seed(), id, 13) - 1f));
            WaterMesh.Paint w = water, e = edge;                   // a fade thins both
            if (fade != null) {
                float k = fade.at(p);
                if (k <= 0.02f) continue;
                if (k < 1f) {
                    w = water.alpha(water.opacity() * k);
                    if (e != null) e = e.alpha(e.opacity() * k);
                }
            }
            // Foam is chosen per stable id, so a cube keeps or lacks foam for its whole trip along
            // the chain.
            WaterMesh.Paint white = e != null && WaterMesh.noise01(c.seed(), id, 14) < c.foamShare() ? e : null;
            // Neither aligned nor rolled, so the cube is placed by coordinates on the unchanged
            // pose with no copy.
            if (!c.align() && c.roll() == 0f) {                    // unturned cubes, the plain fast path
                cube(pose, vc, w, white, p.x, p.y, p.z, hs);
                continue;
            }
            q.identity();
            if (c.align()) {                                       // local Z along the spine's tangent
                // Central difference clamped into 0..1, so it falls back to a one-sided difference
                // at either end.
                Vector3f tan = c.spine().center(Math.min(1f, t + eps)).sub(c.spine().center(Math.max(0f, t - eps)));
                // A near-zero tangent leaves the cube unturned instead of rotating toward an
                // undefined direction.
                if (tan.lengthSquared() > 1e-10f) q.rotationTo(0f, 0f, 1f, tan.x, tan.y, tan.z);
            }
            // Applied after alignment, so the seeded twist of up to plus or minus roll degrees is
            // about the spine's tangent.
            if (c.roll() != 0f) q.rotateZ(Mth.DEG_TO_RAD * c.roll()
                * (2f * WaterMesh.noise01(c.seed(), id, 15) - 1f));
            // The turned pose already holds the position, so the cube is drawn at its origin.
            cube(turned(pose, p, q), vc, w, white, 0f, 0f, 0f, hs);
        }
    }

    // ---- column state ------------------------------------------------------------------------------------------

    /**
     * A column — {@link #column}: levels of cubes every {@link #cube()} blocks up to {@link #height()}, arranged in
     * rings of {@link #radius()}, climbing at {@link #rise()} and spinning at {@link #churn()} as {@link #time()}
     * advances, with a seeded {@link #foamShare()} of body cubes foamed.
     */
    public record Column(
        float radius, float height, float cube, float rise, float churn, float foamShare, float time, int seed
    ) {}

    /** Offset of the column's axis at a height. */
    @FunctionalInterface
    public interface Bend {
        /** Writes the axis offset at height {@code y} into {@code out}. */
        void offset(float y, Vector3f out);
    }

    /** How loosened a column cube is. */
    @FunctionalInterface
    public interface Loosen {
        /**
         * @param ring the cube's level id
         * @param index the cube's place within its level
         * @param height the cube's centre height as a fraction of the column's height
         * @return 0 held fast, 1 or more gone entirely
         */
        float at(int ring, int index, float height);
    }
}
