/*
 * Draws each caster's charging Tsunami once per frame through the `WaterFramePass` callback.
 * `draw` turns the pour age into a charge fraction and places a cube pile ahead of the feet along
 * the view yaw, on the ground below. Everything is built in a local frame, translated to the wall
 * base and rotated by -yaw. The `under` closure maps local offsets back to world coordinates for
 * terrain lookups. Within one `WaterMesh.submit` it draws the pool, the pile, the foam, the lips
 * and the inflow, in that order. Spray is then thrown in world space. `LIP_PHASE` is the only
 * state carried between frames.
 */
package com.fensaro.awakened.client.render;

import com.fensaro.awakened.content.hydro.HydroVisual;
import com.fensaro.awakened.content.hydro.TsunamiAbility;
import com.fensaro.awakened.content.hydro.TsunamiFx;
import com.fensaro.awakened.core.Lab;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;

/**
 * Draws the Tsunami's charge: a pile of water cubes standing in front of the
 * caster that grows with the charge, with its ground pool and inflowing streams
 * ({@link TsunamiPourGround}), crest lips, and spray thrown off the crest.
 */
public final class TsunamiPourRenderer {

    private TsunamiPourRenderer() {
    }

    /** Size of one wall cube. */
    private static final Lab.Value CUBE = Lab.CLIENT.def("hydro.tsunami.pour_cube", 0.5, 0.2, 1.5, 0.05);
    /** Height of the swell on the wall's cubes, in cubes. */
    private static final Lab.Value BOIL = Lab.CLIENT.def("hydro.tsunami.pour_boil", 0.7, 0.0, 3.0, 0.05);
    /** Speed of the swell on the wall's cubes. */
    private static final Lab.Value BOIL_RATE = Lab.CLIENT.def("hydro.tsunami.pour_boil_rate", 0.25, 0.0, 1.5, 0.01);
    /** Speed of the crest lip cycle. */
    private static final Lab.Value LIP_RATE = Lab.CLIENT.def("hydro.tsunami.pour_lip_rate", 0.9, 0.0, 4.0, 0.05);
    /** Foam strength on the wall, as a factor of the water's opacity. */
    private static final Lab.Value FOAM = Lab.CLIENT.def("hydro.tsunami.pour_foam", 0.6, 0.0, 1.5, 0.05);

    /** Ticks over which a fresh pour fades in. */
    private static final float RISE = 4.0F;
    /** Depth of the pile behind its front, as a fraction of its height. */
    private static final float BACK = 0.45F;
    /**
     * Cap on pile depth rows outside the caster's own first-person view.
     */
    private static final int MAX_ROWS = 8;
    private static final float SNAP = 3.0F;
    /** In the caster's own first person, how far below the eye the held wall stops. */
    private static final float FP_EYE_CLEAR = 0.4F;
    /** Charge from which the first-person wall grows from its held height to full height. */
    private static final float FP_HOLD = 0.6F;
    /** Opacity factor for the wall in the caster's own first-person view. */
    private static final float OWN_ALPHA = 0.2F;
    /** Rows drawn in the caster's own first-person view. */
    private static final int OWN_ROWS = 2;

    /** Growth factor for the crest lip cubes. */
    private static final float LIP_GROW = 0.35F;
    /** Tip angle of the crest lip cubes, in degrees. */
    private static final float LIP_TIP_DEG = 95.0F;
    /** Lifetime of thrown spray, in ticks. */
    private static final int SPRAY_LIFE = 18;
    private static final float SPRAY_SPIN = 12.0F;
    private static final float SPRAY_WHITE = 0.5F;

    /** Last lip phase per caster, to find the lips that broke since the previous frame. */
    private static final Map<Integer, Float> LIP_PHASE = new HashMap<>();

    /**
     * Hooks `draw` into the shared frame pass on the given bus.
     */
    public static void register(IEventBus gameBus) {
        WaterFramePass.register(gameBus, TsunamiPourRenderer::draw);
    }

    private static void draw(ClientLevel level, Player p, float pt,
                             PoseStack ps, MultiBufferSource buffers, Vec3 cam) {
        HydroVisual hv = HydroVisual.of(p);
        // A negative age means no active pour.
        long clock = hv.pourAge(level.getGameTime());
        if (clock < 0L) {
            LIP_PHASE.remove(p.getId());
            return;
        }
        // Age is counted in ticks including the partial tick. `rise` reaches full after RISE
        // ticks.
        float age = clock + pt;
        float f = TsunamiAbility.chargeAt(age);
        float rise = AnimEnvelopes.smooth(age / RISE);
        boolean wet = hv.wet();
        float size = TsunamiFx.pourSize(wet);
        // Height is floored at 0.25. `ceiling` is the full-charge height; it is passed to the
        // stepped cubes and the colour gradient.
        float height = Math.max(0.25F, TsunamiFx.wallHeight(f) * size);
        float ceiling = TsunamiFx.wallHeight(1.0F) * size;
        float half = TsunamiAbility.halfWidth(f) * 0.75F * size;
        WaterWave.Look body = HydroLook.body(wet);

        // The caster's own first-person view gets a thin, faint wall.
        boolean own = HydroHands.ownFirstPerson(p);

        float time = p.tickCount + pt;
        // Derived from the entity id, so each caster's noise pattern stays stable from frame to
        // frame.
        int seed = p.getId() * 13 + 5;
        // The wall stands out from the feet along the caster's view yaw.
        float yaw = p.getViewYRot(pt);
        // With rad = -yaw, local z maps to world (sin, cos) and local x to (cos, -sin). Example:
        // yaw 0 puts the wall at +z, dist blocks from the feet.
        float rad = -yaw * Mth.DEG_TO_RAD;
        float cos = Mth.cos(rad);
        float sin = Mth.sin(rad);
        Vec3 feet = p.getPosition(pt);
        float dist = TsunamiFx.wallDist(f);
        Vec3 wall = feet.add(sin * dist, 0.0, cos * dist);
        // The wall's base sits on the ground under it, or at the feet if there is none.
        WaterGround ground = WaterGround.kept(p, level, 2, 4);
        double wallFloor = ground.floor(wall.x, wall.z, feet.y);
        double baseY = Double.isNaN(wallFloor) ? feet.y : wallFloor;
        if (own) {
            // Held below the eye until late in the charge, so it does not fill the lens.
            float clear = (float) (p.getEyePosition(pt).y - baseY) - FP_EYE_CLEAR;
            float held = Math.min(height, Math.max(0.25F, clear));
            height = Mth.lerp(AnimEnvelopes.smooth((f - FP_HOLD) / (1.0F - FP_HOLD)), held, height);
        }
        // Ground height relative to the wall's base, in the wall's rotated local frame.
        TsunamiPourGround.Floor under = (x, z) -> {
            // Applies the same rotation as the wall placement, then returns the height relative to
            // baseY, or NaN where there is no ground.
            float g = ground.floor(wall.x + x * cos + z * sin, wall.z - x * sin + z * cos, baseY);
            return Float.isNaN(g) ? Float.NaN : (float) (g - baseY);
        };
        int light = WaterBlocks.lightAbove(level, wall.x, baseY, wall.z);
        // Opacity starts at 40% and reaches full over RISE ticks. It is cut to OWN_ALPHA in the
        // caster's own view.
        float alpha = Math.min(1.0F, body.alpha()) * Mth.lerp(rise, 0.4F, 1.0F)
                * (own ? OWN_ALPHA : 1.0F);
        WaterMesh.Paint water = WaterMesh.Paint.of(body.rgb(), alpha, light);
        WaterMesh.Paint foam = water.foam(water.opacity() * FOAM.getF());
        float c = CUBE.getF();
        // The back length is at least one cube. Example: height 4 and c 0.5 give backLen 1.8, so
        // ceil(3.6) + 1 = 5 rows.
        float backLen = Math.max(c, BACK * height);
        int rows = own ? OWN_ROWS : Math.min(MAX_ROWS, Mth.ceil(backLen / c) + 1);
        float h = height;

        WaterCubeGrid pile = wall(c, h, ceiling, half, backLen, rows, time, seed, under);

        // Dividing by 20 ticks gives one lip cycle per second at rate 1. The charge speeds it from
        // 30% to full.
        float lipPhase = time * LIP_RATE.getF() * (0.3F + 0.7F * f) / 20.0F;

        TsunamiPourGround.Tune tune = TsunamiPourGround.Tune.now();
        ps.pushPose();
        // Translating relative to the camera and rotating by -yaw makes the local frame match
        // `under` and the world conversions in `throwSpray`.
        ps.translate(wall.x - cam.x, baseY - cam.y, wall.z - cam.z);
        ps.mulPose(Axis.YP.rotationDegrees(-yaw));
        WaterMesh.submit(ps, buffers, (pose, vc) -> {
            // The pool first so it sits under the wall; the streams last, over it.
            TsunamiPourGround.pool(pose, vc, body, alpha, f, half, backLen, c, tune, under, light, time, seed);
            pile.drawWater(pose, vc, water, body.deepRgb(), body.crestRgb(), ceiling, false);
            // Foam only on the tall part of the front row.
            WaterFramePass.foam(pose, vc, (fp, fvc) -> pile.drawFoam(fp, fvc, foam, (k, r, hq) -> {
                // Foam goes only on front-row cells above 60% of the current height.
                if (r == 0 && hq > 0.6F * h) {
                    return 0.5F;
                }
                return 0.0F;
            }));
            if (!own) {
                lips(pose, vc, pile, water, lipPhase, seed);
            }
            TsunamiPourGround.inflow(pose, vc, body, alpha, f, half, tune, under, light, time, seed);
        });
        ps.popPose();
        if (!own) {
            // Runs after the pose is popped, because spray is placed with world coordinates.
            throwSpray(level, p, pile, body, lipPhase, seed, wall, baseY, cos, sin, yaw, f, under);
        }
    }

    /**
     * The wall's cube pile: tallest at the front row and falling off toward the
     * back, lower toward the sides, each cube swelling on its own phase and set
     * on the ground beneath it.
     */
    private static WaterCubeGrid wall(float c, float height, float ceiling, float half, float backLen,
                                      int rows, float time, int seed, TsunamiPourGround.Floor under) {
        // There are n columns on each side of x = 0, giving 2n + 1 in all.
        int n = Mth.ceil(half / c);
        WaterCubeGrid g = new WaterCubeGrid(2 * n + 1, rows, c, 0.0F);
        float boil = BOIL.getF() * c;
        float rate = BOIL_RATE.getF();
        for (int k = 0; k <= 2 * n; k++) {
            g.colX(k, (k - n) * c);
        }
        for (int r = 0; r < rows; r++) {
            float z = -r * c;
            g.rowZ(r, z);
            // Height profile from the front row toward the back.
            float t = r * c / backLen;
            float prof = t >= 1.0F ? 0.0F : (float) Math.pow(1.0F - t, 0.7);
            for (int k = 0; k <= 2 * n; k++) {
                float x = (k - n) * c;
                float e = Math.abs(x) / Math.max(0.01F, half);
                // Columns up to half a cube past the half width are still allowed.
                if (e > 1.0F + 0.5F * c / half) {
                    continue;
                }
                // The side falloff 1 - 0.7e³ is floored at 0.3. Example: e = 0.5 gives 0.9125 and
                // e = 1 gives 0.3.
                float target = height * Math.max(0.3F, 1.0F - 0.7F * e * e * e) * prof;
                if (target <= 0.02F) {
                    continue;
                }
                float y = under.at(x, z);
                if (Float.isNaN(y)) {
                    continue;
                }
                // Each cube swells on its own phase, less on the low ones.
                target += boil * Math.min(1.0F, target / height * 3.0F)
                        * Mth.sin(time * rate + 6.2831855F * WaterMesh.noise01(seed, r, k));
                g.floor(k, r, y + 0.01F);
                g.setStepped(k, r, target, ceiling, SNAP);
            }
        }
        return g;
    }

    /** Tipping lip cubes along the top of the front row, capped with foam. */
    private static void lips(PoseStack.Pose pose, VertexConsumer vc, WaterCubeGrid g, WaterMesh.Paint water,
                             float phase, int seed) {
        WaterMesh.Paint cap = water.foam(water.opacity() * 0.55F);
        for (int k = 0; k < g.cols(); k++) {
            float h = g.height(k, 0);
            // Columns whose front cube is shorter than one cube get no lip.
            if (h < g.cube()) {
                continue;
            }
            float beat = WaterBlocks.lipBeat(phase, seed, k);
            float s = WaterBlocks.lipSize(g.cube(), beat, LIP_GROW);
            if (s < 0.03F) {
                continue;
            }
            // The lip sits on top of the front column, sunk 0.03 into it.
            WaterBlocks.tippedCube(pose, vc, water, cap, g.x(k), g.floor(k, 0) + h - 0.03F,
                    g.cube() * 0.5F, s, WaterBlocks.lipTip(beat, LIP_GROW, LIP_TIP_DEG));
        }
    }

    /**
     * Throws spray cubes off the front row wherever a lip broke since the last
     * frame, landing on the ground in front of the wall.
     */
    private static void throwSpray(ClientLevel level, Player p, WaterCubeGrid g, WaterWave.Look body,
                                   float phase, int seed, Vec3 wall, double baseY, float cos, float sin,
                                   float yaw, float f, TsunamiPourGround.Floor under) {
        // `put` stores this frame's phase and returns the previous one. That previous phase is the
        // lower bound for `lipBroke`. Example: last 2.30, phase 2.35 throws from the columns whose
        // lip broke in between.
        Float last = LIP_PHASE.put(p.getId(), phase);
        if (last == null || last >= phase || phase - last > 0.5F) {
            // A fresh charge, or the phase went back or jumped: nothing to throw this frame.
            return;
        }
        float a = Math.min(1.0F, body.alpha());
        WaterCubeSpray.Look look = new WaterCubeSpray.Look(body.rgb(), a, a * FOAM.getF() * 0.5F);
        WaterCubePool pool = null;
        for (int k = 0; k < g.cols(); k++) {
            float h = g.height(k, 0);
            if (h < g.cube() || !WaterBlocks.lipBroke(last, phase, seed, k)) {
                continue;
            }
            if (pool == null) {
                // The spray pool is fetched per caster, and only once a column actually breaks.
                pool = WaterCubeSpray.pool(level, "tsunami_pour" + p.getId(), look);
            }
            float x = g.x(k);
            // Spray spawns 0.3 cube above the column top and 0.8 cube in front of the wall. It is
            // converted to world coordinates with the same rotation as `draw`.
            float y = g.floor(k, 0) + h + g.cube() * 0.3F;
            float z = g.cube() * 0.8F;
            Vec3 at = new Vec3(wall.x + x * cos + z * sin, baseY + y, wall.z - x * sin + z * cos);
            // Mostly outward and up, with a small seeded sideways jitter.
            float side = (WaterMesh.noise01(seed, k, Mth.floor(phase)) - 0.5F) * 0.1F;
            float out = 0.07F + 0.1F * f;
            float up = 0.1F + 0.12F * f;
            Vec3 vel = new Vec3(side * cos + out * sin, up, -side * sin + out * cos);
            // The landing height is sampled 1.5 ahead of the spawn point, falling back to the wall
            // base where there is no ground.
            float land = under.at(x, z + 1.5F);
            double groundY = Float.isNaN(land) ? baseY : baseY + land;
            // The boolean flag alternates between even and odd columns.
            pool.add(level, at, vel, yaw, LIP_TIP_DEG, 12.0F, g.cube() * 0.8F,
                    SPRAY_LIFE, (k & 1) == 0, groundY);
        }
    }

}
