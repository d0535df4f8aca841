/*
 * Builds the ground-level water around the charging wall. `pool` lays a flat cube grid under a
 * ragged ellipse centred a little behind the wall's base. `inflow` sweeps curved chains of cubes
 * from points around the wall in to its foot. Both work in the wall's local frame, where x runs
 * across the wall and positive z lies in front of it. Both sample terrain through a `Floor`
 * callback and skip or flatten wherever it returns NaN. The caller takes one `Tune` snapshot per
 * frame and hands it to both, so they see the same knob values; both scale with the charge
 * fraction f.
 */
package com.fensaro.awakened.client.render;

import com.fensaro.awakened.core.Lab;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.util.Mth;

import org.joml.Vector3f;

/**
 * The ground part of the Tsunami pour: a flat field of water cubes around the
 * wall's foot, and the streams that run over the ground in toward it. The wall
 * itself is drawn by the renderer.
 */
final class TsunamiPourGround {

    private TsunamiPourGround() {
    }

    /** Ground height at a local x/z offset from the wall's base, or NaN where there is none. */
    @FunctionalInterface
    interface Floor {
        float at(float x, float z);
    }

    // Tuning for the ground pass. pool_cube sets how big one pool cube is.
    private static final Lab.Value INFLOW_RADIUS = Lab.CLIENT.def("hydro.tsunami.inflow_radius", 12.0, 2.0, 30.0, 0.5);
    private static final Lab.Value STREAM_WIDTH = Lab.CLIENT.def("hydro.tsunami.stream_width", 0.55, 0.05, 2.0, 0.01);
    private static final Lab.Value POOL_RADIUS = Lab.CLIENT.def("hydro.tsunami.pool_radius", 4.5, 0.5, 12.0, 0.1);
    private static final Lab.Value POOL_ALPHA = Lab.CLIENT.def("hydro.tsunami.pool_alpha", 1.0, 0.0, 1.5, 0.05);
    private static final Lab.Value POOL_CUBE = Lab.CLIENT.def("hydro.tsunami.pool_cube", 1.0, 0.3, 2.0, 0.05);

    // Ten streams come in over the ground: the first four from the start, the
    // rest joining one after another as the charge grows.
    private static final int STREAMS = 10;
    /**
     * Stream start distance at zero charge; `inflow` lerps it up to the tuned inflow radius as f
     * reaches 1.
     */
    private static final float INFLOW_MIN = 2.5F;
    /**
     * Stream cube width at zero charge, lerped up to the tuned stream width.
     */
    private static final float STREAM_MIN = 0.15F;

    /**
     * Spacing between cubes along a stream, as a multiple of the stream's cube
     * size.
     */
    private static final float STREAM_GAP = 1.25F;
    /**
     * Pool reach at zero charge, lerped up to the tuned pool radius.
     */
    private static final float POOL_MIN = 0.8F;
    /**
     * Pool depth runs from DEPTH_MIN at f = 0 to DEPTH_MAX at f = 1.
     */
    private static final float DEPTH_MIN = 0.08F;
    private static final float DEPTH_MAX = 0.3F;
    private static final float CHURN = 0.22F;
    /**
     * Sheen strength for the pool's foam pass.
     */
    private static final float POOL_SHEEN = 0.3F;

    /** Every knob this pass reads, read once per frame. */
    record Tune(float inflow, float streamCube, float pool, float poolAlpha, float poolCube) {
        /**
         * Reads every Lab value in one go, so a frame that shares the returned record never mixes
         * knob values.
         */
        static Tune now() {
            return new Tune(INFLOW_RADIUS.getF(), STREAM_WIDTH.getF(),
                    POOL_RADIUS.getF(), POOL_ALPHA.getF(), POOL_CUBE.getF());
        }
    }

    /**
     * The pool at the wall's feet: cubes set flat on whatever ground lies under
     * an ellipse that grows with the charge. Cells under the wall are left out,
     * and the cubes are deepest at the middle and thin toward the ragged rim.
     */
    static void pool(PoseStack.Pose pose, VertexConsumer vc, WaterWave.Look look, float alpha,
                     float f, float half, float backLen, float wallCube, Tune tune,
                     Floor under, int light, float time, int seed) {
        // The ellipse reaches past the wall's half width on the x axis and gets an extra 0.5 on z.
        // Its centre cz sits 35% of rz behind the base. Example: f = 1, pool 4.5, half 2 gives rx
        // 6.5, rz 5.0, cz -1.75.
        float reach = Mth.lerp(f, POOL_MIN, tune.pool());
        float rx = half + reach;
        float rz = reach + 0.5F;
        float cz = -0.35F * rz;
        // The pool starts at half opacity and the smooth envelope of f * 3 lifts it toward full
        // early in the charge; below 0.05 nothing is drawn.
        float a0 = alpha * tune.poolAlpha() * Mth.lerp(AnimEnvelopes.smooth(f * 3.0F), 0.5F, 1.0F);
        if (a0 < 0.05F) {
            return;
        }
        float c = tune.poolCube();
        // nx and nz are the cells on each side of the centre, so the grid is 2n + 1 wide with
        // column nx at x = 0. With rx 6.5 and c 1, nx is 7, giving 15 columns from -7 to 7.
        int nx = Mth.ceil(rx / c);
        int nz = Mth.ceil(rz / c);
        WaterCubeGrid g = new WaterCubeGrid(2 * nx + 1, 2 * nz + 1, c, 0.0F);
        for (int k = 0; k < g.cols(); k++) {
            g.colX(k, (k - nx) * c);
        }
        for (int r = 0; r < g.rows(); r++) {
            // Rows are shifted by cz so the grid is centred on the ellipse rather than on the wall
            // base.
            g.rowZ(r, cz + (r - nz) * c);
        }
        float depth = Mth.lerp(f, DEPTH_MIN, DEPTH_MAX);
        // The cut-out reaches half a wall cube past the wall's outer cube centres, so pool cells
        // never overlap the wall's edge cubes.
        float wallHalf = half + wallCube * 0.5F;   // cube centres beneath the wall
        float wallBack = -backLen - wallCube * 0.5F;
        for (int k = 0; k < g.cols(); k++) {
            float x = g.x(k);
            for (int r = 0; r < g.rows(); r++) {
                float z = g.z(r);
                // The wall stands here; the pool is not drawn under it.
                if (Math.abs(x) < wallHalf && z > wallBack && z < wallCube * 0.5F) {
                    continue;
                }
                // Per-cell noise key; it stays distinct while r is below 131.
                int id = k * 131 + r;
                float ex = x / rx;
                float ez = (z - cz) / rz;
                // t is the elliptical distance: 0 at the centre and 1 on the ellipse. The noise
                // shaves up to 0.25 off the rim cut per cell.
                float t = Mth.sqrt(ex * ex + ez * ez);
                // The rim is ragged, not a clean ellipse.
                if (t > 1.0F - 0.25F * WaterMesh.noise01(seed, id, 41)) {
                    continue;
                }
                float y = under.at(x, z);
                if (Float.isNaN(y)) {
                    continue;
                }
                // Each cube bobs on its own phase and flashes near the top of it.
                float beat = Mth.sin(time * 0.22F + 6.2831855F * WaterMesh.noise01(seed, id, 42));
                // The floor is lifted 0.01 so the cube's base does not coincide with the terrain
                // surface.
                g.floor(k, r, y + 0.01F);
                // Depth is 1.3 times the base depth at the centre and 0.6 times at the rim. The
                // bob scales it between 0.2 and 1.0. Example: f = 1 gives depth 0.3, so a centre
                // cube peaks at 0.39.
                g.set(k, r, depth * (1.3F - 0.7F * t) * (0.6F + 0.4F * beat));
                // Only the top fifth of the bob flashes: beat 0.8 to 1 maps to 0 to 1 through
                // (beat - 0.8) * 5, then is scaled by f.
                if (beat > 0.8F) {
                    g.flash(k, r, (beat - 0.8F) * 5.0F * f);
                }
            }
        }
        int rgb = WaterMesh.mix(look.crestRgb(), 0xe4f1ff, 0.1F);
        WaterMesh.Paint water = WaterMesh.Paint.of(rgb, a0, light);
        WaterMesh.Paint sheen = water.sheen(POOL_SHEEN);
        g.drawWater(pose, vc, water, false);
        // Foam is drawn in the separate foam pass, at a constant 0.5 on every set cell.
        WaterFramePass.foam(pose, vc, (fp, fvc) ->
                g.drawFoam(fp, fvc, sheen, (col, row, h) -> 0.5F));
    }

    /**
     * Streams of cubes that start out around the caster and run over the ground
     * in toward the wall's foot, growing in as the charge builds and flowing
     * along their length.
     */
    static void inflow(PoseStack.Pose pose, VertexConsumer vc, WaterWave.Look look, float alpha,
                       float f, float half, Tune tune, Floor under, int light, float time, int seed) {
        // Both the start distance and the cube size grow with the charge.
        float out = Mth.lerp(f, INFLOW_MIN, tune.inflow());
        float cube = Mth.lerp(f, STREAM_MIN, tune.streamCube());
        int rgb = WaterMesh.mix(look.crestRgb(), 0xe4f1ff, 0.1F);
        WaterMesh.Paint water = WaterMesh.Paint.of(rgb, Math.min(1.0F, alpha), light);
        WaterMesh.Paint foam = water.foam(water.opacity() * 0.4F);
        float gap = cube * STREAM_GAP;
        // Flow speed rises from 0.12 at f = 0 to 0.30 at f = 1.
        float speed = 0.12F + 0.18F * f;
        for (int i = 0; i < STREAMS; i++) {
            // Streams 0 to 3 join at f = 0. Stream i ≥ 4 joins at (i - 4) / 6 * 0.8, so stream 9
            // joins near f = 0.67. Each then grows in over the next 0.12 of charge.
            float joins = i < 4 ? 0.0F : (i - 4.0F) / 6.0F * 0.8F;
            float grown = AnimEnvelopes.smooth((f - joins) / 0.12F);
            if (grown < 0.05F) {
                continue;
            }
            // Jittered in angle and distance so the starts fan out around the
            // back and sides rather than sitting on a ring.
            float ang = 3.1415927F + (Mth.frac(i * 0.618034F + 0.11F) - 0.5F) * 2.0F * 2.75F;
            float reachHere = out * (0.75F + 0.35F * WaterMesh.noise01(seed, i, 2));
            float side = Math.abs(Mth.sin(ang));
            // Starts off to the sides are pushed further out by up to 0.7 of the half width.
            float sx = Mth.sin(ang) * (reachHere + half * 0.7F * side);
            float sz = Mth.cos(ang) * reachHere;
            // Each stream ends at the wall's foot, just in front of or behind it.
            float tx = Mth.clamp(sx * 0.12F, -half * 0.8F, half * 0.8F);
            float tz = Mth.cos(ang) > 0.0F ? 0.4F : -0.4F;
            // The bend offsets the path's middle along the perpendicular by up to ±17.5% of the
            // reach. sin(πt) keeps both ends on the straight line.
            float bend = (WaterMesh.noise01(seed, i, 5) - 0.5F) * reachHere * 0.35F;
            float dx = tx - sx;
            float dz = tz - sz;
            // Length is floored at 0.001 so the unit perpendicular (px, pz) never divides by zero.
            float len = Math.max(0.001F, Mth.sqrt(dx * dx + dz * dz));
            float px = -dz / len;
            float pz = dx / len;
            // Half size is jittered between 0.8 and 1.2 of half a cube, then scaled by how far the
            // stream has grown in.
            float hs = cube * 0.5F * (0.8F + 0.4F * WaterMesh.noise01(seed, i, 4)) * grown;
            WaterMesh.Spine spine = new WaterMesh.Spine() {
                @Override
                public Vector3f center(float t) {
                    // Recomputes the bent path point and rests the cube on the ground by adding
                    // its radius. Where there is no ground the height falls back to base level,
                    // but the radius is zero there.
                    float sb = Mth.sin(3.1415927F * t);
                    float x = sx + dx * t + px * bend * sb;
                    float z = sz + dz * t + pz * bend * sb;
                    float y = under.at(x, z);
                    return new Vector3f(x, (Float.isNaN(y) ? 0.0F : y) + radius(t) + 0.01F, z);
                }

                @Override
                public float radius(float t) {
                    float sb = Mth.sin(3.1415927F * t);
                    float x = sx + dx * t + px * bend * sb;
                    float z = sz + dz * t + pz * bend * sb;
                    // Over cells with no ground the stream's radius is zero.
                    if (Float.isNaN(under.at(x, z))) {
                        return 0.0F;
                    }
                    // Thin at the start, full toward the wall.
                    return hs * (0.45F + 0.55F * t);
                }
            };
            // Each stream flows on its own phase so they do not move as one.
            WaterBlocks.chain(pose, vc, water, foam, WaterBlocks.Chain.along(spine, len, gap)
                    .flowing(time * speed + WaterMesh.noise01(seed, i, 3) * gap)
                    .rough(cube * 0.12F, 0.0F).foamed(0.2F).aligned(false).seeded(seed + i * 17));
        }
    }
}
