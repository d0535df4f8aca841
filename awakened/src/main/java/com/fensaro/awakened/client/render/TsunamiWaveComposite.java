/*
 * Builds the tsunami visual each frame from the wave's render state. It derives the front
 * position, height, width and collapse from the age and the ability's travel curve, packs them
 * into a Shape, and turns that into cube grids for the wall and the overhang. Wall, overhang and
 * lips are queued together under the lean pose, and the flood sheet is queued separately without
 * the lean. Lip spray and crash bursts go to spray pools keyed by the wave seed. A static per-seed
 * lip clock carries the lip phase between frames so that spray is thrown only for lips that broke
 * since the previous frame.
 */
package com.fensaro.awakened.client.render;

import com.fensaro.awakened.content.hydro.TsunamiAbility;
import com.fensaro.awakened.content.hydro.TsunamiFx;
import com.fensaro.awakened.content.vfx.VfxEntity;
import com.fensaro.awakened.core.Lab;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Draws the tsunami wave as a cube-grid wall with a curling overhang, breaking lip cubes,
 * lip spray, a shallow flood behind the wall and a crash splash while it collapses.
 */
public final class TsunamiWaveComposite {

    /**
     * Static-only holder; the class is never instantiated.
     */
    private TsunamiWaveComposite() {}

    /** Base cube edge; the size law scales it UP linearly with wall height. */
    private static final Lab.Value CUBE =
        Lab.CLIENT.def("hydro.tsunami.wave_cube", 1.0, 0.3, 2.5, 0.05);
    /** Scroll rate of the wall grid along Z, in blocks per tick. */
    private static final Lab.Value CHURN =
        Lab.CLIENT.def("hydro.tsunami.wave_churn", 0.12, 0.0, 1.0, 0.01);
    /** Boil amplitude in cube edges; the flat plateau boils at half strength. */
    private static final Lab.Value BOIL =
        Lab.CLIENT.def("hydro.tsunami.wave_boil", 0.6, 0.0, 3.0, 0.05);
    /** Boil cadence in rad/tick. */
    private static final Lab.Value BOIL_RATE =
        Lab.CLIENT.def("hydro.tsunami.wave_boil_rate", 0.3, 0.0, 1.5, 0.01);
    /** Overhang length as a fraction of the wave height. */
    private static final Lab.Value CURL =
        Lab.CLIENT.def("hydro.tsunami.wave_curl", 0.4, 0.0, 1.0, 0.01);

    /** Lip beat rate per second. */
    private static final Lab.Value LIP_RATE =
        Lab.CLIENT.def("hydro.tsunami.wave_lip_rate", 0.6, 0.0, 4.0, 0.05);
    /** Post-collapse crash cube count per burst. */
    private static final Lab.Value CRASH =
        Lab.CLIENT.def("hydro.tsunami.wave_crash", 4.0, 0.0, 12.0, 1.0);
    /** Flood depth in blocks right behind the wall. */
    private static final Lab.Value FLOOD_DEPTH =
        Lab.CLIENT.def("hydro.tsunami.flood_depth", 0.35, 0.02, 1.5, 0.01);
    /**
     * Foam opacity as a multiple of the water opacity, used for the crest foam; sprayLook also
     * scales it by SPRAY_WHITE for spray whiteness.
     */
    private static final Lab.Value FOAM =
        Lab.CLIENT.def("hydro.tsunami.wave_foam", 0.6, 0.0, 1.5, 0.05);

    /** Ticks over which the initial wall offset eases out. */
    private static final float CATCH_UP = 6.0f;
    /** Ticks of the opening lean; the throw starts after it. */
    private static final float LEAN = 3.0f;
    /** Peak lean in degrees. */
    private static final float LEAN_DEG = 8.0f;
    /** Ticks for the rear face to grow in once the throw starts. */
    private static final float REAR = 6.0f;
    /** Ticks of curl delay across the wall, and the curl's ease-in time. */
    private static final float THROW = 8.0f;
    /** How many ticks earlier the leading side of the wall curls. */
    private static final float PEEL_LEAD = 3.0f;
    /** Wall height (blocks) of cube-size 1.0. */
    private static final float CUBE_HEIGHT = 14.0f;
    /**
     * Clamp range for the cube edge before the far-distance doubling, so far waves can reach an
     * edge of 4.0.
     */
    private static final float CUBE_MIN = 0.4f, CUBE_MAX = 2.0f;
    /** Front face length as a fraction of the wave height. */
    private static final float FACE = 0.30f;
    /** Back slope length as a fraction of the wave height, and its minimum in blocks. */
    private static final float BACK = 0.60f;
    /** Flat crest run in cube edges. */
    private static final float PLATEAU = 1.5f;
    /** Extra face length per unit of collapse, as a fraction of the full height. */
    private static final float SLUMP_RUN = 0.6f;
    /** Step limit for the wall grid's stepped heights. */
    private static final float SNAP = 3.0f;
    /** Distance beyond which the wave draws with doubled cubes and no lips. */
    private static final double FAR = 48.0;

    /** Lip cube growth factor and tip angle. */
    private static final float LIP_GROW = 0.30f;
    private static final float LIP_TIP_DEG = 100.0f;

    /** Spray lifetime in ticks. */
    private static final int SPRAY_LIFE = 20;
    /**
     * Spin value handed to the spray pool for each thrown lip cube.
     */
    private static final float SPRAY_SPIN = 14.0f;
    /** Spray foam share of the foam knob. */
    private static final float SPRAY_WHITE = 0.5f;

    /** Crash burst spacing across the wall, in cube edges. */
    private static final float CRASH_BAND = 2.0f;
    /** Crash spray life in ticks. */
    private static final int CRASH_LIFE = 45;
    /** Flood length behind the wall, in blocks. */
    private static final float FLOOD_LENGTH = 14.0f;
    /** Flood cube edge in wall cube edges. */
    private static final float FLOOD_CUBE = 1.5f;
    /** Flood opacity relative to the wave. */
    private static final float FLOOD_ALPHA = 0.75f;
    /**
     * Sheen strength for the flood's foam pass.
     */
    private static final float FLOOD_SHEEN = 0.3f;
    /** Forget clocks this many TICKS unseen so the map stays bounded. */
    private static final long FORGET_TICKS = 100L;

    /** Last lip phase of a wave and the game time it was seen. */
    private static final class LipClock { float phase; long seen; }
    /**
     * Keyed by the wave seed and shared by every wave drawn. Entries are removed when a wave
     * collapses, when lips are off, or by forgetStale.
     */
    private static final Map<Integer, LipClock> LIP_PHASE = new HashMap<>();

    /**
     * Hooks draw up as the composite for every WATER_WAVE vfx entity.
     */
    public static void register() {
        VfxComposites.register(VfxEntity.Kind.WATER_WAVE, TsunamiWaveComposite::draw);
    }

    /**
     * Maps wave-local coordinates to world space by the yaw: x runs across the wall, z runs along
     * the travel direction. At yaw 0 (cos 1, sin 0), world(x, y, z) is simply origin plus (x, z).
     * y is passed through as an absolute height, not offset by the origin.
     */
    private record Frame(Vec3 origin, float cos, float sin) {
        Vec3 world(float x, double y, float z) {
            return new Vec3(origin.x + x * cos + z * sin, y,
                origin.z - x * sin + z * cos);
        }
        /**
         * Same rotation as world but without the origin, for velocities.
         */
        Vec3 dir(float x, float y, float z) {
            return new Vec3(x * cos + z * sin, y, -x * sin + z * cos);
        }
    }

    /** Curl progress at across position x. */
    @FunctionalInterface
    private interface Curl { float at(float x); }

    /**
     * Per-frame wave dimensions in wave-local blocks. c is the cube edge, height is the current
     * crest, ceiling is the full uncollapsed height, and half is the half width. curl gives the
     * curl progress per column and under gives the floor relative to the origin.
     */
    private record Shape(float c, float front, float height, float ceiling,
                         float half, float back, float faceLen, float curlLen,
                         float collapse, float time, int seed,
                         Curl curl, TsunamiPourGround.Floor under) {
        float plateau() {
            return PLATEAU * c;
        }

        /** Crest height at across position x, tapering toward the wall's ends. */
        float crestAt(float x) {
            // e is 0 at the centre and 1 at the wall's end.
            float e = Math.abs(x) / Math.max(0.01f, half);
            float e3 = e * e * e;
            // e^6 keeps the middle nearly flat. With half 10 and x 5, e^6 is about 0.016, giving
            // 0.989 of the height. At x 10 the result hits the 0.3 floor. Beyond 1 + 0.5c/half
            // (10.5 blocks for c 1) it returns 0, which callers treat as no column.
            return e > 1.0f + 0.5f * c / half ? 0.0f : height * Math.max(0.3f, 1.0f - 0.7f * e3 * e3);
        }

        /** Wall height at dz from the front: face, flat plateau, then the back slope. */
        float profile(float dz, float h, float curled) {
            // Ahead of the face there is nothing; callers then skip the cell.
            if (dz > faceLen) {
                return 0.0f;
            } else if (dz > 0.0f) {
                // The exponent rises from 0.6 to 1.4 as the curl completes. With faceLen 4 and dz
                // 2 (t 0.5), the face is about 0.66h uncurled and 0.38h fully curled, so the
                // curled face hollows out under the overhang.
                float t = 1.0f - dz / faceLen;
                float p = Mth.lerp(Mth.clamp(curled, 0.0f, 1.0f), 0.6f, 1.4f);
                return h * (float) Math.pow(t, p);
            } else if (dz >= -plateau()) {
                return h;
            } else {
                // t runs from 1 at the plateau's rear edge down to 0 at back blocks further behind
                // it.
                float t = (dz + plateau() + back) / back;
                if (t <= 0.0f) {
                    return 0.0f;
                }
                return h * t * t * (3.0f - 2.0f * t);           // smoothstep
            }
        }

        /** Overhang length at across position x. */
        float overLen(float x, float curled) {
            // Ends of the wall get a shorter overhang. Where the crest is only 0.3 of the height,
            // fc is 0.45; from two thirds of the height up it is 1.
            float fc = Math.min(1.0f, crestAt(x) / height * 1.5f);
            // The overhang shrinks to nothing as collapse reaches 1.
            return curlLen * Mth.clamp(curled, 0.0f, 1.0f) * (1.0f - collapse) * fc;
        }

        /** Overhang thickness, thinning toward its tip. */
        float overThick(float dz, float len, float crest) {
            float crustDepth = Math.max(c, crest * 0.5f);
            // Thickness steps down in whole cubes along the overhang: 3c for the first third of
            // its length, 2c for the middle third and c near the tip. It never exceeds half the
            // crest or c, whichever is larger.
            return Math.min(crustDepth, c * (1 + Mth.floor(2.99f * (1.0f - dz / len))));
        }

        /** Overhang sag below the crest, snapped to whole cubes. */
        float overDrop(float dz, float len, float crest, float curled) {
            float u = dz / len;
            // Curl above 1 (from the slump factor) deepens the sag, while values below 1 do not
            // lessen it.
            float sag = 0.3f * u * u * Math.max(1.0f, curled);
            float raw = crest * (sag + 0.6f * collapse);
            // Rounded to whole cubes so the overhang stays on the grid. With crest 10, c 1, u 1,
            // curled 1 and no collapse, raw is 3, so the tip drops 3 blocks.
            return c * Math.round(raw / c);
        }
    }

    // ------------------------------------------------------------------

    private static void draw(PoseStack ps, VfxDraw.Sink sink, VfxRenderState st,
                             float life) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            return;                                             // no world, no terrain
        }

        // secondary.x carries the factor passed to the ability's size laws. A positive secondary.y
        // scales the whole wave, and anything else leaves it unscaled.
        float f = (float) st.secondary.x;
        float grow = st.secondary.y > 0.0 ? (float) st.secondary.y : 1.0f;
        boolean wet = HydroLook.wet(st);
        float reach = TsunamiAbility.reach(f) * grow;
        float fullHeight = TsunamiAbility.height(f) * grow;
        float age = st.ageInTicks;
        float travel = TsunamiAbility.travelTicks(reach);
        // The body collapses once the front has finished travelling.
        float collapse = Mth.clamp((age - travel) / 20.0f, 0.0f, 1.0f);
        if (collapse >= 1.0f) {
            LIP_PHASE.remove(st.seed);                          // surge done: forget it
            return;
        }

        // One half sine over the first LEAN ticks, peaking at age 1.5.
        float lean = age < LEAN ? Mth.sin((float) Math.PI * age / LEAN) : 0.0f;
        float thrown = Math.max(0.0f, age - LEAN);
        float rear = AnimEnvelopes.smooth(thrown / REAR);
        float pour = TsunamiFx.pourSize(wet);
        float front = TsunamiAbility.frontAt(age, reach)
            + TsunamiFx.wallDist(f) * Math.max(0.0f, 1.0f - age / CATCH_UP);
        if (collapse > 0.0f) {
            // While collapsing, the front slides forward 0.5625 blocks per tick, capped at 0.3 of
            // the full height.
            front += Math.min(0.3f * fullHeight, (age - travel) * 1.25f * 0.45f);
        }
        // The height grows from the initial wall height to the full height as the rear face grows
        // in. It dips up to 10% during the lean, and collapse^0.6 shrinks it fast. At collapse 0.5
        // only about 0.41 of the height is left.
        float height = Mth.lerp(rear, TsunamiFx.wallHeight(f) * pour, fullHeight) * (1.0f - 0.1f * lean)
            * (1.0f - 0.9f * (float) Math.pow(collapse, 0.6));
        float half = Mth.lerp(rear, TsunamiAbility.halfWidth(f) * 0.75f * pour, st.scale);
        // The back slope is kept from reaching within 3.5 blocks of the origin, but never gets
        // shorter than BACK blocks.
        float back = Math.max(BACK, Math.min(BACK * height * Math.max(0.3f, rear), front - 3.5f));
        // Resting curl before the throw.
        float wallCurl = 0.05f + 0.15f * f;
        // Pushes curl past 1 during collapse; profile and overLen clamp it, and overDrop uses it
        // to sag further.
        float slump = 1.0f + 0.3f * collapse;
        // The leading side curls first; which side leads depends on the seed.
        int lead = (st.seed & 1) == 0 ? 1 : -1;
        float hw = half;
        Curl curlAt = x -> {
            float e = Math.min(1.0f, Math.abs(x) / Math.max(0.01f, hw));
            // Columns further from the centre wait longer. The centre waits 2 ticks, and the ends
            // wait 8 ticks on the trailing side and 5 on the leading side.
            float delay = THROW * (0.25f + 0.75f * e) - (x * lead > 0.0f ? PEEL_LEAD * e : 0.0f);
            return Mth.lerp(AnimEnvelopes.smooth((thrown - delay) / THROW), wallCurl, 1.0f) * slump;
        };

        WaterWave.Look body = HydroLook.body(st);
        // Fades out with collapse alongside the height.
        float alpha = Math.min(1.0f, body.alpha()) * (float) Math.pow(1.0f - collapse, 0.7);
        Vec3 origin = st.worldPos;
        float yawRad = st.yaw * Mth.DEG_TO_RAD;
        Frame frame = new Frame(origin, Mth.cos(yawRad), Mth.sin(yawRad));
        Vec3 center = frame.world(0.0f, origin.y + height * 0.5, front);
        // The camera distance allowance grows with the half width so wide waves switch later.
        boolean far = center.distanceTo(VfxCam.position()) > FAR + half;
        // The edge scales with the full height: with CUBE 1, a 28-block wave gets 2.0 and a
        // 7-block wave 0.5, then the far switch doubles it.
        float c = Mth.clamp(CUBE.getF() * fullHeight / CUBE_HEIGHT, CUBE_MIN, CUBE_MAX) * (far ? 2.0f : 1.0f);

        int up = TsunamiAbility.floorUp(fullHeight);
        int down = TsunamiAbility.floorDown(fullHeight);
        WaterGround ground = WaterGround.kept(st.seed, level, up, down);
        // Follow the floor along the path the front has already travelled.
        double crestFloor = origin.y;
        // Samples the floor at the front's position for each elapsed whole tick up to the travel
        // time. Each lookup takes the previous floor as its reference and keeps it when the lookup
        // returns NaN.
        int steps = Math.min(Mth.ceil(travel), (int) age);
        for (int k = 1; k <= steps; k++) {
            float d = TsunamiAbility.frontAt(k, reach);
            float y = ground.floor(origin.x + d * frame.sin(), origin.z + d * frame.cos(), crestFloor);
            if (!Float.isNaN(y)) {
                crestFloor = y;
            }
        }
        double ref = crestFloor;
        float cos = frame.cos();
        float sin = frame.sin();
        // Floor height relative to the origin, in wave-local coordinates.
        TsunamiPourGround.Floor under = (x, z) -> {
            // Same rotation as Frame.world. The crest floor is the reference height, and NaN means
            // no floor was found.
            float g = ground.floor(origin.x + x * cos + z * sin, origin.z - x * sin + z * cos, ref);
            return Float.isNaN(g) ? Float.NaN : (float) (g - origin.y);
        };

        Vec3 crestAt = frame.world(0.0f, 0.0, front);
        // Light is sampled once at the crest and shared by the wall, lips and flood.
        int light = WaterBlocks.lightAbove(level, crestAt.x, ref, crestAt.z);
        WaterMesh.Paint water = WaterMesh.Paint.of(body.rgb(), alpha, light);
        WaterMesh.Paint foam = water.foam(water.opacity() * FOAM.getF());
        // The face never gets shorter than one cube and lengthens as the wave slumps during
        // collapse.
        float face = Math.max(c, FACE * height + SLUMP_RUN * collapse * fullHeight);
        Shape s = new Shape(c, front, height, fullHeight, half, back, face, CURL.getF() * height, collapse, age,
            st.seed, curlAt, under);

        // Columns run from -n to n cubes across, so the grid spans at least one cube past the half
        // width.
        int n = Mth.ceil(half / c) + 1;
        float[] tipY = new float[2 * n + 1];
        float[] tipZ = new float[2 * n + 1];
        WaterCubeGrid wall = wall(s, n, age * CHURN.getF());
        WaterCubeGrid curl = curl(s, n, wall, tipY, tipZ);
        float lipPhase = age * LIP_RATE.getF() / 20.0f;
        // Lips and spray only show up close, before collapse and after the rear face is mostly
        // grown.
        boolean lips = !far && collapse <= 0.0f && rear > 0.5f;

        ps.pushPose();
        if (lean > 0.0f) {
            // Lean back around the front edge.
            ps.translate(0.0f, 0.0f, front);
            // Rotates about an X axis through the front edge so the wall tips back around its
            // foot.
            ps.mulPose(Axis.XP.rotationDegrees(-LEAN_DEG * lean));
            ps.translate(0.0f, 0.0f, -front);
        }
        WaterFramePass.queue(ps, (pose, vc) -> {
            wall.drawWater(pose, vc, water, body.deepRgb(), body.crestRgb(), fullHeight, false);
            curl.drawWater(pose, vc, water, body.deepRgb(), body.crestRgb(), fullHeight, true);
            WaterFramePass.foam(pose, vc, (fp, fvc) -> {
                // Foam only near the crest around the front edge.
                wall.drawFoam(fp, fvc, foam, (k, r, hq) -> {
                    float dz = wall.z(r) - s.front();
                    // Weight 0.6 only for cells from the plateau's rear to one cube ahead of the
                    // front, and only when their height tops 70% of the local crest.
                    return dz > -s.plateau() && dz < c && hq > 0.7f * s.crestAt(wall.x(k)) ? 0.6f : 0.0f;
                });
                curl.drawFoam(fp, fvc, foam, (k, r, hq) -> 0.35f);
            });
            if (lips) {
                drawLips(pose, vc, wall, tipY, tipZ, water, lipPhase, st.seed);
            }
        });
        // The flood and sprays are built after the pose is popped, so they ignore the lean.
        ps.popPose();

        flood(ps, s, alpha, body, light, under);
        if (lips) {
            throwSpray(level, st, frame, s, wall, tipY, tipZ, body, lipPhase);
        } else {
            // Dropping the clock while lips are hidden makes the first frame after they return
            // throw nothing, since a fresh clock has seen 0.
            LIP_PHASE.remove(st.seed);
        }
        if (collapse > 0.0f) {
            crash(level, st, frame, s, body, under, collapse);
        }
        forgetStale(level);
    }

    /** The wall body: a grid scrolling along Z, capped under the overhang. */
    private static WaterCubeGrid wall(Shape s, int n, float scroll) {
        float c = s.c();
        // Rows run from one cube ahead of the face to one cube behind the back slope.
        float zTop = s.front() + s.faceLen() + c;
        float zEnd = s.front() - s.plateau() - s.back() - c;
        // For example c 1, front 20, faceLen 4, plateau 1.5, back 8.4 gives zTop 25, zEnd 9.1 and
        // 17 rows.
        int rows = Mth.ceil((zTop - zEnd) / c) + 1;
        int gMax = Mth.floor(scroll / c);
        // frac is the scroll within one cube, in [0, c).
        float frac = scroll - gMax * c;
        WaterCubeGrid g = new WaterCubeGrid(2 * n + 1, rows, c, 0.0f);
        for (int k = 0; k <= 2 * n; k++) {
            g.colX(k, (k - n) * c);
        }
        float boil = BOIL.getF() * c;
        float rate = BOIL_RATE.getF();
        for (int r = 0; r < rows; r++) {
            // Rows slide backward by frac. When frac wraps, gMax grows by one and each row's id =
            // gMax - r moves with it, so the boil noise of a row stays with that row as it
            // scrolls.
            float z = zTop - frac - r * c;
            g.rowZ(r, z);
            float dz = z - s.front();
            int id = gMax - r;
            boolean flat = dz <= 0.0f && dz >= -s.plateau();
            for (int k = 0; k <= 2 * n; k++) {
                float x = g.x(k);
                float crest = s.crestAt(x);
                if (crest <= 0.02f) {
                    continue;
                }
                float curled = s.curl().at(x);
                float target = s.profile(dz, crest, curled);
                if (target <= 0.02f) {
                    continue;
                }
                float y = s.under().at(x, z);
                if (Float.isNaN(y)) {
                    continue;
                }
                float wave = Mth.sin(s.time() * rate + 6.2831855f * WaterMesh.noise01(s.seed(), id, k));
                // On the plateau the boil only dips, between -boil and 0, so the flat top never
                // rises above the crest. Elsewhere the amplitude is scaled by the cell's share of
                // the height: a cell at a sixth of the height boils at half strength.
                target += flat ? boil * 0.5f * (wave - 1.0f)
                    : boil * Math.min(1.0f, target / s.height() * 3.0f) * wave;
                // The floor sits 0.01 above the ground to avoid flicker against the terrain.
                g.floor(k, r, y + 0.01f);
                g.setStepped(k, r, target, s.ceiling(), SNAP);
                float len = s.overLen(x, curled);
                if (dz > 0.0f && dz < len) {
                    // Keep the wall below the overhang's underside.
                    float root = s.under().at(x, s.front());
                    if (!Float.isNaN(root)) {
                        float underside = root + crest - s.overThick(dz, len, crest)
                            - s.overDrop(dz, len, crest, curled);
                        // Heights are measured from the cell's floor, so the cap subtracts the
                        // floor and leaves half a cube of gap below the overhang.
                        float cap = underside - c * 0.5f - (y + 0.01f);
                        if (g.height(k, r) > cap) {
                            g.set(k, r, cap);
                        }
                    }
                }
            }
        }
        return g;
    }

    /** The overhang ahead of the front; records each column's tip in tipY/tipZ (NaN where none). */
    private static WaterCubeGrid curl(Shape s, int n, WaterCubeGrid wall, float[] tipY, float[] tipZ) {
        float c = s.c();
        // At least one row, even with no curl length.
        int rows = Math.max(1, Mth.ceil(s.curlLen() / c) + 1);
        WaterCubeGrid g = new WaterCubeGrid(2 * n + 1, rows, c, 0.0f);
        for (int r = 0; r < rows; r++) {
            g.rowZ(r, s.front() + (r + 0.5f) * c);
        }
        for (int k = 0; k <= 2 * n; k++) {
            float x = wall.x(k);
            g.colX(k, x);
            // NaN marks a column without a tip. tipZ is left stale in that case and is never read,
            // because callers check tipY first.
            tipY[k] = Float.NaN;
            float crest = s.crestAt(x);
            float root = s.under().at(x, s.front());
            if (crest <= 0.02f || Float.isNaN(root)) {
                continue;
            }
            // Without an overhang, the tip is the crest top right at the front.
            tipY[k] = root + crest;
            tipZ[k] = s.front();
            float curled = s.curl().at(x);
            float len = s.overLen(x, curled);
            for (int r = 0; r < rows; r++) {
                float dz = (r + 0.5f) * c;
                if (dz >= len) {
                    break;
                }
                float thick = s.overThick(dz, len, crest);
                float bottom = root + crest - thick - s.overDrop(dz, len, crest, curled);
                g.floor(k, r, bottom);
                g.set(k, r, thick);
                tipY[k] = bottom + thick;
                // The tip ends at the top and far edge of the last overhang row drawn.
                tipZ[k] = s.front() + (r + 1.0f) * c;
            }
        }
        return g;
    }

    /** One beating lip cube on each column's tip. */
    private static void drawLips(PoseStack.Pose pose, VertexConsumer vc, WaterCubeGrid wall, float[] tipY,
                                 float[] tipZ, WaterMesh.Paint water, float phase, int seed) {
        WaterMesh.Paint cap = water.foam(water.opacity() * 0.55f);
        float c = wall.cube();
        for (int k = 0; k < tipY.length; k++) {
            // Skips columns that curl marked as having no tip.
            if (Float.isNaN(tipY[k])) {
                continue;
            }
            float beat = WaterBlocks.lipBeat(phase, seed, k);
            float size = WaterBlocks.lipSize(c, beat, LIP_GROW);
            if (size < 0.05f) {
                continue;
            }
            // Lowered slightly so the lip cube overlaps the tip.
            WaterBlocks.tippedCube(pose, vc, water, cap, wall.x(k), tipY[k] - 0.03f, tipZ[k], size,
                WaterBlocks.lipTip(beat, LIP_GROW, LIP_TIP_DEG));
        }
    }

    /** Throws a spray cube from every lip that broke since the last frame. */
    private static void throwSpray(ClientLevel level, VfxRenderState st, Frame frame, Shape s,
                                   WaterCubeGrid wall, float[] tipY, float[] tipZ, WaterWave.Look body,
                                   float phase) {
        LipClock clock = LIP_PHASE.computeIfAbsent(st.seed, id -> new LipClock());
        // A fresh clock yields last == phase, so the first frame only records the phase.
        float last = clock.seen == 0L ? phase : clock.phase;
        clock.phase = phase;
        clock.seen = level.getGameTime();
        // Skip when the phase went backwards or jumped too far.
        if (last >= phase || phase - last > 0.5f) {
            return;
        }
        WaterCubePool pool = WaterCubeSpray.pool(level, "tsunami_wave" + st.seed, sprayLook(body));
        float speed = 1.25f;
        for (int k = 0; k < tipY.length; k++) {
            if (Float.isNaN(tipY[k]) || !WaterBlocks.lipBroke(last, phase, s.seed(), k)) {
                continue;
            }
            float x = wall.x(k);
            // Starts 0.4 cube above and 0.3 cube ahead of the tip.
            Vec3 at = frame.world(x, frame.origin().y + tipY[k] + s.c() * 0.4f, tipZ[k] + s.c() * 0.3f);
            // Sideways jitter within ±0.075, reseeded each whole phase.
            float side = (WaterMesh.noise01(s.seed(), k, Mth.floor(phase)) - 0.5f) * 0.15f;
            // Mostly forward at about 1.225 with a slight upward part between 0.12 and 0.2.
            Vec3 vel = frame.dir(side, 0.12f + 0.08f * WaterMesh.noise01(s.seed(), k, 5), speed * 0.9f + 0.1f);
            // Landing height probed 4 blocks ahead of the tip; NaN when there is no floor.
            float land = s.under().at(x, tipZ[k] + 4.0f);
            double ground = Float.isNaN(land) ? Double.NaN : frame.origin().y + land;
            pool.add(level, at, vel, -st.yaw, LIP_TIP_DEG, SPRAY_SPIN, s.c() * 0.8f, SPRAY_LIFE,
                (k & 1) == 0, ground);
        }
    }

    /** Splash bursts along the front, and behind the plateau once the collapse is far enough along. */
    private static void crash(ClientLevel level, VfxRenderState st, Frame frame, Shape s, WaterWave.Look body,
                              TsunamiPourGround.Floor under, float collapse) {
        int count = CRASH.getI();
        if (count <= 0) {
            return;
        }
        WaterCubeSpray.Look look = sprayLook(body);
        float c = s.c();
        float band = CRASH_BAND * c;
        // Bursts sit every two cubes from -bands to bands, so at least three per line.
        int bands = Math.max(1, Mth.ceil(s.half() / band));
        for (int second = 0; second < 2; second++) {
            // The second line, behind the plateau, only starts once collapse reaches 0.4.
            if (second == 1 && collapse < 0.4f) {
                break;
            }
            float z = s.front() + (second == 0 ? c : -s.plateau() - c);
            for (int b = -bands; b <= bands; b++) {
                float x = b * band;
                float crest = s.crestAt(x);
                float y = under.at(x, z);
                if (crest <= 0.02f || Float.isNaN(y)) {
                    continue;
                }
                Vec3 at = frame.world(x, frame.origin().y + y + Math.max(c, crest * 0.4f), z);
                // The key combines seed, line and band, so each burst spot has its own entry.
                WaterCubeSpray.burstOnce(level, "tsunami_crash" + st.seed + "_" + second + "_" + b, at,
                    frame.dir(0.0f, 0.0f, 0.35f),
                    WaterCubeSpray.Burst.of(count, 0.22f, c * 0.7f).scattered(c).lifted(0.3f)
                        .lasting(CRASH_LIFE).spinning(16.0f).foamed(0.35f), look);
            }
        }
    }

    /** A shallow, frayed sheet of water on the floor behind the wall. */
    private static void flood(PoseStack ps, Shape s, float alpha, WaterWave.Look body, int light,
                              TsunamiPourGround.Floor under) {
        // Starts one cube inside the tail of the back slope so the sheet tucks under the wall.
        float nearZ = s.front() - s.plateau() - s.back() + s.c();
        // Stops at least 2 blocks ahead of the origin. The sheet is skipped when shorter than a
        // block or almost transparent.
        float farZ = Math.max(2.0f, nearZ - FLOOD_LENGTH);
        float a = FLOOD_ALPHA * alpha;
        if (nearZ - farZ < 1.0f || a < 0.05f) {
            return;
        }
        float fc = s.c() * FLOOD_CUBE;
        // Cell indices are aligned to multiples of fc in local z, so cells stay put while the wall
        // moves. The id built from them keeps each cell's noise steady between frames.
        int j0 = Mth.ceil(farZ / fc);
        int j1 = Mth.floor(nearZ / fc);
        if (j1 < j0) {
            return;
        }
        int n = Mth.ceil(s.half() / fc);
        WaterCubeGrid g = new WaterCubeGrid(2 * n + 1, j1 - j0 + 1, fc, 0.0f);
        float depth = FLOOD_DEPTH.getF() * (1.0f - s.collapse());
        for (int k = 0; k <= 2 * n; k++) {
            g.colX(k, (k - n) * fc);
        }
        for (int r = 0; r < g.rows(); r++) {
            float z = (j0 + r) * fc;
            g.rowZ(r, z);
            // 0 at the wall, 1 at the far end of the flood.
            float old = (nearZ - z) / (nearZ - farZ);
            for (int k = 0; k <= 2 * n; k++) {
                float x = g.x(k);
                float e = Math.abs(x) / Math.max(0.01f, s.half());
                int id = (j0 + r) * 131 + k;
                // Ends are frayed by up to 20% of the half width. The second test's threshold
                // falls from 1.15 at the wall to 0.15 at the far end, so more cells drop out
                // further back.
                if (e > 1.0f - 0.2f * WaterMesh.noise01(s.seed(), id, 61)
                        || WaterMesh.noise01(s.seed(), id, 62) > 1.15f - old) {
                    continue;
                }
                float y = under.at(x, z);
                if (Float.isNaN(y)) {
                    continue;
                }
                g.floor(k, r, y + 0.01f);
                // Depth thins to 30% at the far end and varies between 0.6 and 1.0 by noise. With
                // depth 0.35 the far cells are at most 0.105 deep.
                g.set(k, r, depth * (1.0f - 0.7f * old) * (0.6f + 0.4f * WaterMesh.noise01(s.seed(), id, 63)));
            }
        }
        int rgb = WaterMesh.mix(body.crestRgb(), 15004159, 0.15f);
        WaterMesh.Paint water = WaterMesh.Paint.of(rgb, a, light);
        WaterMesh.Paint sheen = water.sheen(FLOOD_SHEEN);
        WaterFramePass.queue(ps, (pose, vc) -> {
            g.drawWater(pose, vc, water, false);
            WaterFramePass.foam(pose, vc, (fp, fvc) -> g.drawFoam(fp, fvc, sheen, (k, r, h) -> 0.5f));
        });
    }

    private static WaterCubeSpray.Look sprayLook(WaterWave.Look body) {
        float a = Math.min(1.0f, body.alpha());
        // Spray uses the body's colour and alpha; its foam is the alpha times FOAM times
        // SPRAY_WHITE.
        return new WaterCubeSpray.Look(body.rgb(), a, a * FOAM.getF() * SPRAY_WHITE);
    }

    private static void forgetStale(ClientLevel level) {
        // Pruning only runs once more than four clocks exist.
        if (LIP_PHASE.size() > 4) {
            long now = level.getGameTime();
            // Also drops clocks stamped later than the current game time.
            LIP_PHASE.values().removeIf(v -> now - v.seen > FORGET_TICKS || now < v.seen);
        }
    }
}
