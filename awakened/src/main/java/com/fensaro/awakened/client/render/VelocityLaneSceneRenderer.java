package com.fensaro.awakened.client.render;

import com.fensaro.awakened.client.VelocityLaneTransitClient;
import com.fensaro.awakened.content.velocity.VelocityPalette;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.util.Mth;

import org.joml.Vector3f;

/**
 * Draws the Velocity Lane transit scene around the camera: the layered tunnel walls and their
 * scrolling rings, the streaks running along the walls, the lightning forks, the running lightning
 * figures, and the portal mouth at the far end with its exit ring and the final whiteout.
 *
 * <p>Everything is built from the {@link VelocityStreaks} primitives with flat colours, so nothing
 * here depends on world lighting. Walls, rings, mouth and whiteout go into
 * {@link FxLayer#PAINT_THROUGH_WALLS}; streaks, forks, figures and the exit ring go into
 * {@link FxLayer#LIGHT_THROUGH_WALLS}.
 */
final class VelocityLaneSceneRenderer {

    private VelocityLaneSceneRenderer() {
    }

    /** View-space direction the tunnel extends in. */
    private static final float FORWARD = -1.0f;

    // ---- Colours --------------------------------------------------------------------------------

    private static final int DEEP_BLUE = 0x0A1E7A;
    private static final int BODY_BLUE = 0x1E56E8;
    private static final int RIM_BLUE = 0x6FB4FF;
    private static final int PALE_CYAN = 0xBFF0FF;
    private static final int HAZE_WHITE = 0xE8F8FF;
    private static final int CORE_WHITE = 0xF4FAFF;
    private static final int THROAT_BLUE = 0x0B1F6E;

    // ---- The tunnel the camera sits inside -----------------------------------------------------

    /** Nearest and farthest depth of the tunnel walls, in blocks. */
    private static final float NEAR = 0.8f;
    private static final float FAR = 16.0f;
    /** Fraction of a layer's radius left at {@link #FAR}; the walls taper toward the mouth. */
    private static final float RADIUS_FAR_FRACTION = 0.40f;
    /** Depth of the portal mouth, just past the end of the walls. */
    private static final float VANISH_Z = FAR + 1.0f;
    /** Concentric wall shells, inner to outer. */
    private static final float[] LAYER_RADIUS = {2.0f, 2.9f, 4.2f};
    /** Ring scroll speed per shell, relative to the travel distance: outer shells move slower,
     * which gives the parallax. */
    private static final float[] LAYER_SPEED = {1.0f, 0.65f, 0.40f};
    /**
     * LAYER_SPEED, LAYER_ALPHA and LAYER_SPIN are indexed by layer, so they must stay as long as
     * LAYER_RADIUS. The streaks pick layers 0 to 2 and the forks pick 0 or 1 directly.
     */
    private static final float[] LAYER_ALPHA = {1.0f, 0.60f, 0.35f};
    /** Turning rate per shell, radians/tick, alternating in direction. */
    private static final float[] LAYER_SPIN = {0.050f, -0.035f, 0.020f};
    /** Twist across the full depth of the walls, radians. */
    private static final float LAYER_TWIST = 1.2f;
    /** Wall alpha at {@link #NEAR} and at {@link #FAR} — faint closest, firmer further out. */
    private static final float SKIN_ALPHA_NEAR = 0.10f;
    private static final float SKIN_ALPHA_FAR = 0.45f;
    /** The wall brightness pulses in waves travelling along the tunnel with this period. */
    private static final float SKIN_PULSE_TICKS = 12.0f;
    private static final float SKIN_PULSE = 0.15f;
    /** Share of the scroll speed kept before the ramp has built up. */
    private static final float SPEED_IDLE_FRACTION = 0.30f;

    private static final int SKIN_SEGS = 20;
    private static final int SKIN_STATIONS = 8;

    /** Rings scrolling along the tunnel walls. */
    private static final int RINGS = 9;
    private static final int RING_SEGS = 24;
    private static final float RING_BAND = 0.16f;
    private static final float RING_ALPHA = 0.5f;

    // ---- Streaks --------------------------------------------------------------------------------

    private static final int STREAKS_BLUE = 36;
    private static final int STREAKS_RUNNER = 22;
    private static final float STREAK_LEN_MIN = 3.0f;
    private static final float STREAK_LEN_MAX = 8.0f;
    private static final float STREAK_SPEED_MIN = 4.0f;
    private static final float STREAK_SPEED_MAX = 9.0f;
    private static final float STREAK_W = 0.03f;
    /**
     * These alphas are on the 0 to 255 scale and are rounded straight into argb. The 0 to 1 alphas
     * elsewhere are multiplied by 255 first.
     */
    private static final float STREAK_BLUE_ALPHA = 150f;
    private static final float STREAK_RUNNER_ALPHA = 210f;
    /** Corridor radius fraction a streak lives at — just inside the wall. */
    private static final float STREAK_INSET = 0.93f;

    // ---- Lightning forks ------------------------------------------------------------------------

    private static final int FORKS_MIN = 2;
    private static final int FORKS_EXTRA = 3;
    private static final float FORK_DUTY = 0.7f;
    private static final int FORK_SEGS = 6;
    private static final float FORK_JITTER = 0.18f;
    private static final float FORK_ROOT_HALF = 0.05f;
    /**
     * The fork root and tip alphas are on the 0 to 255 scale.
     */
    private static final float FORK_ALPHA = 220f;
    private static final float FORK_TIP_ALPHA = 90f;
    /** The bolts re-strike every this many ticks. */
    private static final int FORK_WINDOW_TICKS = 2;

    // ---- Lightning ghosts: stick figures made of the stuff ------------------------------------

    private static final int GHOSTS = 4;
    private static final float GHOST_SIDE_MIN = 1.1f;
    private static final float GHOST_SIDE_MAX = 1.7f;
    private static final float GHOST_HIP_Y = -0.75f;
    private static final float GHOST_AHEAD_MIN = 2.5f;
    private static final float GHOST_AHEAD_MAX = 5.5f;
    /** A ghost holds its position this many ticks, then re-rolls its place. */
    private static final int GHOST_WINDOW_TICKS = 6;
    private static final float GHOST_DUTY = 0.65f;
    /**
     * On the 0 to 255 scale. At the lowest flicker, full env and full ramp, a ghost gets 170 ×
     * 0.55 ≈ 94.
     */
    private static final float GHOST_ALPHA = 170f;
    /** Lowest brightness fraction a ghost flickers down to. */
    private static final float GHOST_FLICKER_FLOOR = 0.55f;
    /** Trailing smear: copies of the figure stepped back along the flight line, each fainter. */
    private static final float GHOST_SMEAR_STEP = 0.45f;
    /**
     * The length of this array sets how many copies of each figure are drawn.
     */
    private static final float[] GHOST_SMEAR_ALPHA = {1.0f, 0.45f, 0.20f};

    private static final float GHOST_TORSO = 0.62f;
    private static final float GHOST_HEAD = 0.28f;
    private static final float GHOST_SHOULDER_HALF = 0.20f;
    private static final float GHOST_HIP_HALF = 0.12f;
    private static final float GHOST_UPPER_ARM = 0.32f;
    private static final float GHOST_FOREARM = 0.30f;
    private static final float GHOST_THIGH = 0.42f;
    private static final float GHOST_SHIN = 0.40f;
    /** Run cycle: radians forward/back around the shoulder and hip. */
    private static final float GHOST_ARM_RAISE = 0.20f;
    private static final float GHOST_ARM_SWING = 0.70f;
    private static final float GHOST_ELBOW = 1.30f;
    private static final float GHOST_LEG_SWING = 0.80f;
    private static final float GHOST_KNEE = 1.10f;
    private static final float GHOST_LEAN = 0.25f;
    private static final float GHOST_TORSO_W = 0.090f;
    private static final float GHOST_HEAD_W = 0.120f;
    private static final float GHOST_LIMB_W = 0.060f;

    // ---- The portal mouth this corridor leads to ------------------------------------------------

    private static final int DISC_SEGS = 24;
    /** The dark throat disc behind the mouth. */
    private static final float THROAT_ALPHA = 0.55f;
    // Mouth depth: the throat sits half a block behind VANISH_Z, the halo and core sit at it.
    private static final float HALO_R = 2.4f;
    private static final float HALO_GROW = 2.5f;
    private static final float HALO_ALPHA = 0.35f;
    /** Halo alpha once the exit has fully arrived. */
    private static final float HALO_ALPHA_EXIT = 0.60f;
    private static final float CORE_R = 0.9f;
    private static final float CORE_GROW = 1.5f;
    private static final float CORE_ALPHA = 0.75f;
    private static final float CORE_ALPHA_EXIT = 0.95f;

    /** The mouth breathes in size by this fraction over {@link #BREATH_TICKS} ticks. */
    private static final float BREATH = 0.12f;
    private static final float BREATH_TICKS = 30f;

    // ---- The expanding ring released on exit ----------------------------------------------------

    private static final float EXIT_RING_R = 1.5f;
    private static final float EXIT_RING_GROW = 3.0f;
    private static final float EXIT_RING_BAND = 0.35f;
    /**
     * On the 0 to 255 scale. It is scaled by exit, so the ring is invisible until the exit starts.
     */
    private static final float EXIT_RING_ALPHA = 150f;

    // ---- Whiteout -------------------------------------------------------------------------------

    /** The whiteout disc's final depth: just in front of the camera, so it fills the view. */
    private static final float FLARE_Z_NEAR = 0.6f;
    private static final float FLARE_R0 = 1.4f;
    private static final float FLARE_R1 = 3.5f;
    /** Alpha of the disc centre and edge at full whiteout. */
    private static final float FLARE_ALPHA = 0.95f;
    private static final float FLARE_EDGE_ALPHA = 0.7f;

    /**
     * Basis vectors for the figures. JOML's mul and add change the vector they are called on, so
     * every use copies these first with new Vector3f(UP) and the like, and the constants are never
     * changed.
     */
    private static final Vector3f UP = new Vector3f(0, 1, 0);
    private static final Vector3f AHEAD = new Vector3f(0, 0, -1);
    private static final Vector3f SIDE = new Vector3f(1, 0, 0);

    /**
     * Every client value is sampled once from the same pt, so all parts of the scene stay in step
     * within a frame.
     */
    static void draw(PoseStack pose, VfxDraw.Sink sink, VelocityPalette palette, float pt, float env) {
        float age = VelocityLaneTransitClient.age(pt);
        float ramp = VelocityLaneTransitClient.ramp(pt);
        float exit = VelocityLaneTransitClient.exit(pt);
        float whiteout = VelocityLaneTransitClient.flare(pt);
        /** Run-cycle phase for the lightning figures. */
        float cadence = VelocityLaneTransitClient.cadence(pt);
        /** Distance scrolled so far; part of the speed applies before the ramp builds up. */
        float travel = (float) VelocityLaneTransitClient.speed() * age * (SPEED_IDLE_FRACTION + (1f - SPEED_IDLE_FRACTION) * ramp);
        /** Brightness wakes with the ramp, but never drops below the floor. */
        float alive = 0.35f + 0.65f * ramp;
        // alive runs from 0.35 at ramp 0 to 1.0 at ramp 1. Walls, rings and streaks are scaled by
        // corridor. The mouth, forks, ghosts and exit ring use env directly, so they do not dim
        // with the ramp.
        float corridor = env * alive;

        /** Through walls: it is a feeling, not geometry — it must never read as occludable. */
        VfxDraw.custom(pose, sink, FxLayer.PAINT_THROUGH_WALLS, (p, vc) -> {
            // Shells are drawn outer to inner so the translucent inner walls are blended over the
            // outer ones.
            for (int layer = LAYER_RADIUS.length - 1; layer >= 0; layer--) {
                skin(p, vc, layer, age, corridor);
                rings(p, vc, layer, travel, corridor);
            }
            throat(p, vc, age, env);
            mouth(p, vc, age, env, exit);
            /** The whiteout is drawn through walls too, so it always covers the screen. */
            flareDisc(p, vc, env, whiteout);
        });

        /** Light layer, also drawn through walls: the discharges and figures. */
        VfxDraw.custom(pose, sink, FxLayer.LIGHT_THROUGH_WALLS, (p, vc) -> {
            streaks(p, vc, travel, age, corridor, STREAKS_BLUE, 0,
                    PALE_CYAN, RIM_BLUE, STREAK_BLUE_ALPHA);
            // A different salt gives this set placements, lengths and speeds unrelated to the blue
            // set. These streaks take the palette colours, while the blue set is fixed.
            streaks(p, vc, travel, age, corridor, STREAKS_RUNNER, 100,
                    palette.hot(), palette.body(), STREAK_RUNNER_ALPHA);
            forks(p, vc, age, ramp, env, palette);
            ghosts(p, vc, age, cadence, ramp, env, palette);
            exitRing(p, vc, age, env, exit);
        });
    }

    // ---- Geometry helpers -----------------------------------------------------------------------

    /** Wall radius at depth d — shared by the skin, the rings and the streaks so they stay welded
     * to the tunnel they live in. */
    private static float radiusAt(int layer, float d) {
        // t is clamped, so depths past FAR keep the tapered far radius. For example, layer 0 at
        // depth 8.4 gives t = 0.5 and radius 2.0 × 0.7 = 1.4, and at FAR or beyond it gives 0.8.
        float t = Mth.clamp((d - NEAR) / (FAR - NEAR), 0f, 1f);
        return LAYER_RADIUS[layer] * Mth.lerp(t, 1f, RADIUS_FAR_FRACTION);
    }

    private static void skin(PoseStack.Pose pose, VertexConsumer vc, int layer,
            float age, float corridor) {
        float spin = age * LAYER_SPIN[layer];
        Vector3f[] prev = null;
        int prevCol = 0;
        for (int s = 0; s <= SKIN_STATIONS; s++) {
            float t = s / (float) SKIN_STATIONS;
            float d = Mth.lerp(t, NEAR, FAR);
            float r = radiusAt(layer, d);
            /** Brightness wave sweeping along the tunnel. */
            float pulse = 1f + SKIN_PULSE
                    * Mth.sin(Mth.TWO_PI * age / SKIN_PULSE_TICKS - t * Mth.TWO_PI);
            // The pulse varies by ±15 %. For the inner shell at full corridor, alpha runs from
            // 0.10 near to 0.45 far before the pulse.
            float a = Mth.lerp(t, SKIN_ALPHA_NEAR, SKIN_ALPHA_FAR)
                    * LAYER_ALPHA[layer] * corridor * pulse;
            // Squaring t keeps the colour near DEEP_BLUE for most of the depth and shifts to
            // RIM_BLUE only toward the far end.
            int col = VfxColor.argb(Math.round(255 * a),
                    VelocityPalette.mix(DEEP_BLUE, RIM_BLUE, t * t));

            // There are SKIN_SEGS + 1 points. The last one repeats the first angle plus 2π, so the
            // seam closes without a gap.
            Vector3f[] ring = new Vector3f[SKIN_SEGS + 1];
            // The angle offset grows with depth, so each station is turned further than the last
            // and the wall lines spiral.
            float twist = spin + t * LAYER_TWIST;
            for (int i = 0; i <= SKIN_SEGS; i++) {
                float th = i * Mth.TWO_PI / SKIN_SEGS + twist;
                ring[i] = new Vector3f(Mth.cos(th) * r, Mth.sin(th) * r, FORWARD * d);
            }
            // The first station has no predecessor. Nine stations give eight bands of quads.
            if (prev != null) {
                for (int i = 0; i < SKIN_SEGS; i++) {
                    VelocityStreaks.quad(pose, vc, prev[i], prevCol, prev[i + 1], prevCol,
                            ring[i + 1], col, ring[i], col, false);
                }
            }
            prev = ring;
            prevCol = col;
        }
    }

    /** Ring bands scrolling along each layer at its own speed. */
    private static void rings(PoseStack.Pose pose, VertexConsumer vc, int layer, float travel,
            float corridor) {
        float span = FAR - NEAR;
        float spacing = span / RINGS;
        // travel grows without bound. Shifting every ring by one spacing gives the same set of
        // rings, so reducing it modulo spacing (15.2 / 9 ≈ 1.69) leaves the picture unchanged and
        // keeps the offset small.
        float scroll = travel * LAYER_SPEED[layer] % spacing;
        for (int i = 0; i < RINGS; i++) {
            /** Rings wrap around to the other end; fading them near both ends hides the jump. */
            float d = NEAR + ((i * spacing - scroll) % span + span) % span;
            float t = (d - NEAR) / span;
            // Rings fade in over the first 12 % of the span and out over the last 25 %. For
            // example, at t = 0.06 the fade is 0.5.
            float fade = Math.min(1f, Math.min(t / 0.12f, (1f - t) / 0.25f));
            int col = VfxColor.argb(
                    Math.round(255 * RING_ALPHA * LAYER_ALPHA[layer] * corridor * fade),
                    VelocityPalette.mix(PALE_CYAN, BODY_BLUE, t));
            band(pose, vc, d, radiusAt(layer, d), RING_BAND, col, col, false);
        }
    }

    // ---- Streaks --------------------------------------------------------------------------------

    /** Streaks running along the inside of the walls from the far end toward the camera: bright at
     * the near end, fading out behind. */
    private static void streaks(PoseStack.Pose pose, VertexConsumer vc, float travel, float age,
            float corridor, int count, int salt, int headRgb, int tailRgb, float maxAlpha) {
        float span = FAR - NEAR;
        /** Dividing the travel by the lane speed leaves the streak pace to the streak's own speed. */
        float pace = (float) VelocityLaneTransitClient.speed();

        for (int i = 0; i < count; i++) {
            /** Most streaks sit on the inner layer, fewer on the outer ones. */
            int layer = VelocityStreaks.noise(i, salt, 6) < 0.55f ? 0
                    : VelocityStreaks.noise(i, salt, 6) < 0.85f ? 1 : 2;
            /** Each streak has its own seat around the tube, turning with its layer. */
            float theta = VelocityStreaks.noise(i, salt, 1) * Mth.TWO_PI + age * LAYER_SPIN[layer];
            // Streak lengths run from 3 to 8 blocks and speeds from 4 to 9, one draw each per
            // streak index and salt.
            float len = STREAK_LEN_MIN + (STREAK_LEN_MAX - STREAK_LEN_MIN)
                    * VelocityStreaks.noise(i, salt, 2);
            float speed = STREAK_SPEED_MIN + (STREAK_SPEED_MAX - STREAK_SPEED_MIN)
                    * VelocityStreaks.noise(i, salt, 3);

            /** Position along a cycle of the tunnel span plus the streak length, so a streak fully
             * leaves before it comes back at the far end. */
            float cycle = span + len;
            // This uses the same double modulo as the rings, so p always lies in [0, cycle). The
            // noise term staggers the streaks so they do not all start together.
            float p = ((travel * speed / pace + VelocityStreaks.noise(i, salt, 4) * cycle) % cycle
                    + cycle) % cycle;
            // As p grows the streak moves toward the camera. At p = 0 the near end is at FAR and
            // the rest lies beyond it, so nothing shows yet.
            float dTail = FAR - p;
            float dHead = dTail + len;
            // The far end has already passed NEAR, so the whole streak is behind the drawn stretch
            // of tunnel.
            if (dHead < NEAR) {
                continue;
            }
            // The streak is clipped to [NEAR, FAR]. h is its near end and t its far end.
            float h = Math.max(dTail, NEAR);
            float t = Math.min(dHead, FAR);
            // This is an empty span after clipping, which happens at p = 0 when both ends land on
            // FAR.
            if (t <= h) {
                continue;
            }
            /** Fade in over the first stretch after entering at the far end. */
            float born = Math.min(1f, p / 1.5f);
            /** Slightly varied inset per streak, so they do not all lie on one surface. */
            float inset = STREAK_INSET
                    * (0.90f + 0.10f * VelocityStreaks.noise(i, salt, 5));
            Vector3f near = wallPoint(layer, theta, h, inset);
            Vector3f far = wallPoint(layer, theta, t, inset);
            int colHead = VfxColor.argb(Math.round(maxAlpha * corridor * born * LAYER_ALPHA[layer]),
                    headRgb);
            // Only the near end carries alpha, and the far end is fully transparent, so a streak
            // reads as bright in front and fading behind.
            int colTail = VfxColor.argb(0, tailRgb);
            // The width halves from the near end to the far end.
            VelocityStreaks.streak(pose, vc, near, far, STREAK_W, STREAK_W * 0.5f, colHead, colTail);
        }
    }

    // ---- Lightning ------------------------------------------------------------------------------

    /** Forks re-rolled every window, so they flicker rather than crawl. */
    private static void forks(PoseStack.Pose pose, VertexConsumer vc, float age, float ramp,
            float env, VelocityPalette palette) {
        // The window index is constant for FORK_WINDOW_TICKS ticks. For example, age 5.3 gives
        // window 2, so every roll below changes together when it steps.
        int window = (int) Math.floor(age / FORK_WINDOW_TICKS);
        // The count runs from 2 at ramp 0 to 5 at ramp 1. At ramp 0.5, Math.round(1.5) adds 2,
        // giving 4.
        int count = FORKS_MIN + Math.round(FORKS_EXTRA * ramp);
        int root = VfxColor.argb(Math.round(FORK_ALPHA * env), palette.hot());
        int tip = VfxColor.argb(Math.round(FORK_TIP_ALPHA * env), palette.body());
        for (int i = 0; i < count; i++) {
            // A fork whose roll is above FORK_DUTY skips this window, so the visible count varies
            // between strikes.
            if (VelocityStreaks.noise(window, i, 7) > FORK_DUTY) {
                continue;
            }
            float t1 = VelocityStreaks.noise(window, i, 1) * Mth.TWO_PI;
            /** A quarter to a half turn away from the start, so the bolt arcs across the tube. */
            float t2 = t1 + Mth.PI * (0.5f + 0.5f * VelocityStreaks.noise(window, i, 2));
            // This start depth runs from 2.3 to 14.3. The end depth can move ±2 from it and is
            // clamped to the walls below.
            float d1 = NEAR + 1.5f + VelocityStreaks.noise(window, i, 3) * 12f;
            float d2 = d1 + VelocityStreaks.signed(window, i, 4) * 2f;
            /** Most bolts strike the innermost layer. */
            int layer = VelocityStreaks.noise(window, i, 5) < 0.70f ? 0 : 1;
            Vector3f a = wallPoint(layer, t1, d1, 0.95f);
            Vector3f b = wallPoint(layer, t2, Mth.clamp(d2, NEAR, FAR), 0.95f);
            // The seed combines window and index, so the jitter pattern changes with each strike.
            VelocityStreaks.lightning(pose, vc, a, b, FORK_ROOT_HALF, FORK_SEGS,
                    FORK_JITTER, window * 31 + i, root, tip);
        }
    }

    /** Stick figures of lightning running alongside the camera, with fading after-images. */
    private static void ghosts(PoseStack.Pose pose, VertexConsumer vc, float age, float cadence,
            float ramp, float env, VelocityPalette palette) {
        // Ghosts stay hidden until the ramp passes 0.05. Their alpha is also scaled by ramp.
        if (ramp <= 0.05f) {
            return;
        }
        int window = (int) Math.floor(age / GHOST_WINDOW_TICKS);
        /** The flicker re-rolls at the fork strike rate. */
        int flickerWindow = (int) Math.floor(age / FORK_WINDOW_TICKS);
        for (int k = 0; k < GHOSTS; k++) {
            if (VelocityStreaks.noise(k, window, 3) > GHOST_DUTY) {
                continue;
            }
            // Even-numbered ghosts run on the +x side and odd-numbered ones on the −x side, 1.1 to
            // 1.7 blocks out.
            float side = (k % 2 == 0 ? 1f : -1f)
                    * Mth.lerp(VelocityStreaks.noise(k, window, 1), GHOST_SIDE_MIN,
                            GHOST_SIDE_MAX);
            float ahead = Mth.lerp(VelocityStreaks.noise(k, window, 2),
                    GHOST_AHEAD_MIN, GHOST_AHEAD_MAX);
            /** Floored, not zeroed: a ghost dims but never vanishes while shown. */
            float flicker = GHOST_FLICKER_FLOOR
                    + (1f - GHOST_FLICKER_FLOOR) * VelocityStreaks.noise(k, flickerWindow, 5);
            // The per-ghost offset keeps the figures from striding in step.
            float phase = cadence + k * 1.7f;
            float alpha = GHOST_ALPHA * env * ramp * flicker;
            /** The figure itself first, then fainter copies trailing behind it. */
            for (int copy = 0; copy < GHOST_SMEAR_ALPHA.length; copy++) {
                // Each copy sits GHOST_SMEAR_STEP closer to the camera. From the nearest ahead of
                // 2.5, the last copy is at depth 1.6.
                Vector3f hip = new Vector3f(side, GHOST_HIP_Y,
                        -(ahead - copy * GHOST_SMEAR_STEP));
                figure(pose, vc, hip, phase, alpha * GHOST_SMEAR_ALPHA[copy], palette);
            }
        }
    }

    private static void figure(PoseStack.Pose pose, VertexConsumer vc, Vector3f hip, float phase,
            float alpha, VelocityPalette palette) {
        int core = VfxColor.argb(Math.round(alpha), palette.hot());
        int fringe = VfxColor.argb(Math.round(alpha * 0.55f), palette.body());

        // A lean of 0.25 rad puts the neck about 0.60 up and 0.15 forward of the hip. The head
        // leans half as much.
        Vector3f neck = lean(hip, GHOST_LEAN, GHOST_TORSO);
        Vector3f crown = lean(neck, GHOST_LEAN * 0.5f, GHOST_HEAD);
        /** Torso, then head. */
        VelocityStreaks.streak(pose, vc, hip, neck, GHOST_TORSO_W, GHOST_TORSO_W * 0.8f, fringe, core);
        VelocityStreaks.streak(pose, vc, neck, crown, GHOST_HEAD_W, GHOST_HEAD_W * 0.7f, core, fringe);

        for (int s = -1; s <= 1; s += 2) {
            /** Left and right arms swing in opposition; each leg opposes its arm. */
            float armPhase = phase + (s < 0 ? 0f : Mth.PI);
            Vector3f shoulder = new Vector3f(SIDE).mul(s * GHOST_SHOULDER_HALF).add(neck);
            // The upper arm swings between −0.50 and 0.90 rad. The forearm adds a further 1.30
            // rad, so it always folds forward from the elbow.
            float upper = GHOST_ARM_RAISE + GHOST_ARM_SWING * Mth.sin(armPhase);
            Vector3f elbow = swing(shoulder, upper, GHOST_UPPER_ARM);
            Vector3f hand = swing(elbow, upper + GHOST_ELBOW, GHOST_FOREARM);
            VelocityStreaks.streak(pose, vc, shoulder, elbow,
                    GHOST_LIMB_W, GHOST_LIMB_W * 0.8f, core, fringe);
            VelocityStreaks.streak(pose, vc, elbow, hand,
                    GHOST_LIMB_W * 0.8f, GHOST_LIMB_W * 0.5f, fringe, core);

            // This is half a turn from the arm on the same side, so each leg moves against its
            // arm.
            float legPhase = armPhase + Mth.PI;
            float thigh = GHOST_LEG_SWING * Mth.sin(legPhase);
            Vector3f hipJoint = new Vector3f(SIDE).mul(s * GHOST_HIP_HALF).add(hip);
            Vector3f knee = swing(hipJoint, thigh, GHOST_THIGH);
            /** The knee bends only on the forward half of the stride. */
            Vector3f foot = swing(knee, thigh - GHOST_KNEE * Math.max(0f, Mth.sin(legPhase)), GHOST_SHIN);
            VelocityStreaks.streak(pose, vc, hipJoint, knee,
                    GHOST_LIMB_W, GHOST_LIMB_W * 0.8f, core, fringe);
            VelocityStreaks.streak(pose, vc, knee, foot,
                    GHOST_LIMB_W * 0.8f, GHOST_LIMB_W * 0.5f, fringe, core);
        }
    }

    /** Point [len] out from [from], swung [angle] radians around the side axis; angle 0 is straight
     * up the figure. Forward lean is just a small angle and a small +AHEAD component. */
    private static Vector3f lean(Vector3f from, float angle, float len) {
        return new Vector3f(UP).mul(Mth.cos(angle) * len)
                .add(new Vector3f(AHEAD).mul(Mth.sin(angle) * len))
                .add(from);
    }

    /** Same swing off a joint: straight down is angle 0, forward positive. */
    private static Vector3f swing(Vector3f from, float angle, float len) {
        return new Vector3f(UP).mul(-Mth.cos(angle) * len)
                .add(new Vector3f(AHEAD).mul(Mth.sin(angle) * len))
                .add(from);
    }

    // ---- The mouth at the far end ---------------------------------------------------------------

    private static float breath(float age) {
        // breath runs from 0.88 to 1.12 over a 30-tick period.
        return 1f + BREATH * Mth.sin(Mth.TWO_PI * age / BREATH_TICKS);
    }

    /** The dark throat disc half a block behind the mouth, sized to the outer layer's far radius. */
    private static void throat(PoseStack.Pose pose, VertexConsumer vc, float age, float env) {
        int col = VfxColor.argb(Math.round(THROAT_ALPHA * 255 * env), THROAT_BLUE);
        // The throat radius is the outer shell's far radius, 4.2 × 0.4 = 1.68, times breath, so
        // 1.48 to 1.88.
        disc(pose, vc, FAR + 1.5f, LAYER_RADIUS[LAYER_RADIUS.length - 1] * RADIUS_FAR_FRACTION
                * breath(age), col, col);
    }

    /** The glowing mouth: a wide halo and a bright core, both growing with the exit and breathing. */
    private static void mouth(PoseStack.Pose pose, VertexConsumer vc, float age, float env,
            float exit) {
        float b = breath(age);
        /** Halo and core brighten and whiten as the exit arrives. */
        float haloAlpha = Mth.lerp(exit, HALO_ALPHA, HALO_ALPHA_EXIT) * env;
        float coreAlpha = Mth.lerp(exit, CORE_ALPHA, CORE_ALPHA_EXIT) * env;
        int haloRgb = VelocityPalette.mix(RIM_BLUE, HAZE_WHITE, exit);
        int halo = VfxColor.argb(Math.round(255 * haloAlpha), haloRgb);
        int core = VfxColor.argb(Math.round(255 * coreAlpha), CORE_WHITE);
        /** Both discs fade to a transparent edge. */
        int clear = VfxColor.argb(0, haloRgb);

        // At exit 1 the halo reaches 2.4 × 3.5 = 8.4 and the core 0.9 × 2.5 = 2.25, both times
        // breath. The core is drawn after the halo so it blends on top.
        disc(pose, vc, FAR + 1.0f, HALO_R * (1f + HALO_GROW * exit) * b, halo, clear);
        disc(pose, vc, FAR + 1.0f, CORE_R * (1f + CORE_GROW * exit) * b, core, clear);
    }

    /** A two-sided ring in front of the mouth that expands as the exit arrives, fading toward its
     * far edge. */
    private static void exitRing(PoseStack.Pose pose, VertexConsumer vc, float age, float env,
            float exit) {
        if (exit <= 0f) {
            return;
        }
        // The ring radius grows from 1.5 at exit 0 to 4.5 at exit 1, times breath.
        float r = (EXIT_RING_R + EXIT_RING_GROW * exit) * breath(age);
        int col = VfxColor.argb(Math.round(EXIT_RING_ALPHA * exit * env), PALE_CYAN);
        int edge = VfxColor.argb(0, PALE_CYAN);
        // The ring is drawn two-sided so both faces show. Its near edge carries the colour and the
        // far edge is transparent.
        band(pose, vc, FAR + 0.5f, r, EXIT_RING_BAND, col, edge, true);
    }

    /** The whiteout: a bright disc moving from the mouth up to just in front of the camera while
     * it grows and brightens. */
    private static void flareDisc(PoseStack.Pose pose, VertexConsumer vc, float env, float flare) {
        if (flare <= 0f) {
            return;
        }
        // The smoothed value drives depth and alpha, while the raw flare drives radius. The disc
        // moves from depth 17 to 0.6 as it widens from 1.4 to 3.5.
        float s = AnimEnvelopes.smooth(flare);
        float z = Mth.lerp(s, FAR + 1.0f, FLARE_Z_NEAR);
        float r = Mth.lerp(flare, FLARE_R0, FLARE_R1);
        /** The centre is brighter than the edge. */
        int centre = VfxColor.argb(Math.round(255 * FLARE_ALPHA * s * env), CORE_WHITE);
        int edge = VfxColor.argb(Math.round(255 * FLARE_EDGE_ALPHA * s * env), HAZE_WHITE);
        disc(pose, vc, z, r, centre, edge);
    }

    private static Vector3f wallPoint(int layer, float theta, float d, float inset) {
        float r = radiusAt(layer, d) * inset;
        return new Vector3f(Mth.cos(theta) * r, Mth.sin(theta) * r, -d);
    }

    /** A ring of quads standing at depth d — used by the wall rings and the exit ring. */
    private static void band(PoseStack.Pose pose, VertexConsumer vc, float d, float r, float thickness,
            int col, int farCol, boolean twoSided) {
        // The band spans d ± thickness / 2 and is negated into view space, where the tunnel runs
        // along −z.
        float zNear = -(d - thickness * 0.5f);
        float zFar = -(d + thickness * 0.5f);
        Vector3f prevNear = null;
        Vector3f prevFar = null;
        // RING_SEGS + 1 points close the ring. This segment count is shared by the wall rings and
        // the exit ring.
        for (int i = 0; i <= RING_SEGS; i++) {
            float th = i * Mth.TWO_PI / RING_SEGS;
            Vector3f near = new Vector3f(Mth.cos(th) * r, Mth.sin(th) * r, zNear);
            Vector3f far = new Vector3f(Mth.cos(th) * r, Mth.sin(th) * r, zFar);
            if (prevNear != null) {
                VelocityStreaks.quad(pose, vc, prevNear, col, near, col, far, farCol, prevFar, farCol, twoSided);
            }
            prevNear = near;
            prevFar = far;
        }
    }

    private static void disc(PoseStack.Pose pose, VertexConsumer vc, float d, float r,
            int centreCol, int edgeCol) {
        Vector3f c = new Vector3f(0, 0, -d);
        Vector3f prev = null;
        for (int i = 0; i <= DISC_SEGS; i++) {
            float th = i * Mth.TWO_PI / DISC_SEGS;
            Vector3f p = new Vector3f(Mth.cos(th) * r, Mth.sin(th) * r, -d);
            if (prev != null) {
                // This is a triangle fan from the centre. Colour blends from centreCol at the
                // middle to edgeCol at the rim.
                VelocityStreaks.tri(pose, vc, c, centreCol, prev, edgeCol, p, edgeCol, false);
            }
            prev = p;
        }
    }
}
