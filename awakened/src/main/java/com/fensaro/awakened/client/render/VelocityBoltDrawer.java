package com.fensaro.awakened.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.util.Mth;

import org.joml.Vector3f;

/**
 * The struck lightning - a bolt that <i>draws itself</i> along a seeded, hard-kinked path:
 *
 * <ul>
 *   <li><b>Strike-in.</b> The kinked path draws from the emitter outward over {@link #REVEAL_TICKS} with
 *       eased-out timing - the arc <i>extends</i> rather than appearing whole - then it holds for
 *       {@link #HOLD_TICKS};
 *   <li><b>Death.</b> The bolt then fades out over {@link #DECAY_TICKS}; its path re-seeds every
 *       {@link #JITTER_WINDOW_TICKS}, so it crackles while it lives;
 *   <li><b>Single-buffer light.</b> Core, halo and forks are drawn in one additive pass, the core colour
 *       from {@link VfxColor#core}; the scorch track is drawn on the PAINT layer (different blend);
 *   <li>Each charge step adds a fork and warms the halo toward the core colour, up to {@link #TOP_GEAR}.
 * </ul>
 */
final class VelocityBoltDrawer {

    /**
     * Timeline: strike-in over ticks 0-2, hold over 2-4, fade over 4-7.
     */
    private static final float REVEAL_TICKS = 2f, HOLD_TICKS = 2f, DECAY_TICKS = 3f;
    /** Ticks per jitter window: the bolt path re-seeds each window. */
    private static final float JITTER_WINDOW_TICKS = 2f;
    private static final int JOINTS_MIN = 8, JOINTS_MAX = 14;
    private static final float JOINTS_PER_BLOCK = 0.45f;
    private static final float JITTER = 0.25f;

    /** Main-stroke core and halo half-widths. */
    private static final float CORE_HALF = 0.025f, HALO_HALF = 0.07f;
    private static final float CORE_ALPHA = 200f, HALO_ALPHA = 100f;
    /** The scorch track drawn on the paint layer under the bolt. */
    private static final float PAINT_HALF = 0.080f, PAINT_ALPHA = 40f;
    /** How far the halo warms toward the core colour at the top gear. */
    private static final float HALO_WARM_AT_TOP = 0.12f;

    private static final int TOP_GEAR = 5, FORKS_BASE = 1, CHARGE_STEPS = 2;
    private static final float FORK_LEN_MIN = 1.0f, FORK_LEN_MAX = 3.0f;
    /** Segment count range for each fork. */
    private static final int FORK_SEGS_MIN = 3, FORK_SEGS_MAX = 5;
    private static final float FORK_HALF = 0.018f;
    private static final float FORK_JITTER = 0.22f;
    /** Max lean of a fork along the bolt axis, so the forks don't all lie in one plane. */
    private static final float FORK_FORWARD_LEAN = 0.8f;
    private static final float FORK_ALPHA = 150f, FORK_TIP_ALPHA_FRAC = 0.45f;
    private static final float FORK_ROOT_LIGHTEN = 0.25f;
    private static final Vector3f ORIGIN = new Vector3f();

    private VelocityBoltDrawer() {}

    static void draw(PoseStack ps, VfxDraw.Sink sink, VfxRenderState state, float life) {
        float age = state.ageInTicks - state.delay;
        float len = (float) state.secondary.length();
        // A bolt shorter than 0.05 is not drawn at all.
        if (len < 0.05f) return;

        float reveal = VelocityStreaks.easeOut(age / REVEAL_TICKS);            // strike-in extent
        // During strike-in and hold tailT is non-positive, so alpha stays 1. At age 5.5 tailT is
        // 0.5.
        float tailT = (age - REVEAL_TICKS - HOLD_TICKS) / DECAY_TICKS;
        float alpha = tailT <= 0f ? 1f : 1f - VelocityStreaks.easeOut(tailT);  // eased fade-out
        if (alpha <= 0.01f || reveal <= 0.01f) return;

        // Rounded scale is clamped to 0..7. Halo warmth stops at gear 5, but the fork count uses
        // the full charge.
        int charge = Math.max(0, Math.min(7, Math.round(state.scale)));
        int mainGear = Math.min(TOP_GEAR, charge);
        // Multiplying the seed by 31 keeps bolts apart, and the age term re-seeds the path every
        // jitter window.
        int flicker = state.seed * 31 + (int) (age / JITTER_WINDOW_TICKS);

        // Joints are len * 0.45 clamped to 8..14: 10 blocks gives 8, 20 blocks gives 9.
        int joints = Math.max(JOINTS_MIN, Math.min(JOINTS_MAX,
                Math.round(len * JOINTS_PER_BLOCK)));
        float inten = state.intensity;
        int coreArgb = VfxColor.argb(VfxDraw.ia(CORE_ALPHA * alpha, inten),
                VfxColor.core(state.color, state.color2, 0.8f));
        int haloArgb = VfxColor.argb(VfxDraw.ia(HALO_ALPHA * alpha, inten),
                VelocityStreaks.lerpRgb(state.color, VfxColor.core(state.color, state.color2,
                        0.8f), HALO_WARM_AT_TOP * mainGear / (float) TOP_GEAR));
        int forkArgb = VfxColor.argb(VfxDraw.ia(FORK_ALPHA * alpha, inten),
                VfxColor.lighten(state.color, FORK_ROOT_LIGHTEN));
        int forkTipArgb = VfxColor.argb(VfxDraw.ia(FORK_ALPHA * FORK_TIP_ALPHA_FRAC * alpha, inten), state.color);
        // One fork per charge step on top of the base, so 1 to 8 forks.
        int forks = FORKS_BASE + charge;

        // The full path is built once; reveal controls how much of it is drawn.
        Vector3f[] pts = VelocityStreaks.boltJoints(ORIGIN, new Vector3f(0f, 0f, len),
                joints, JITTER, flicker);
        // When no path comes back, neither pass is drawn.
        if (pts == null) return;
        final float shown = reveal;

        // The scorch track along the bolt, on its own layer (different blend) under the glow.
        int paintArgb = VfxColor.argb(VfxDraw.ia(PAINT_ALPHA * alpha, inten), state.color);
        // The scorch track is drawn with the same revealed extent as the glow, so it never runs
        // ahead of the strike.
        VfxDraw.custom(ps, sink, FxLayer.PAINT, (pose, vc) -> VelocityStreaks.boltPath(
                pose, vc, pts, shown, PAINT_HALF, paintArgb, 0f, 0));

        VfxDraw.additive(ps, sink, (pose, vc) -> {
            VelocityStreaks.boltPath(pose, vc, pts, shown, CORE_HALF, coreArgb, HALO_HALF, haloArgb);
            float shownJoints = shown * joints;
            for (int f = 0; f < forks; f++) {
                // The joint index starts at 1, so no fork grows from the emitter joint.
                int j = 1 + (int) (VelocityStreaks.noise(flicker, f, 1) * (joints - 1));
                if (j > shownJoints) continue;   // a fork appears only once the strike reaches its joint
                double ang = VelocityStreaks.noise(flicker, f, 2) * Math.PI * 2.0;
                float reach = Mth.lerp(VelocityStreaks.noise(flicker, f, 3), FORK_LEN_MIN, FORK_LEN_MAX);
                // Lean each fork along the bolt axis so the forks fan out in depth too.
                float lean = FORK_FORWARD_LEAN * VelocityStreaks.noise(flicker, f, 4);
                // The lean is added before normalizing, so a fork tilts up to about 39 degrees
                // along the bolt.
                Vector3f dir = new Vector3f((float) Math.cos(ang), (float) Math.sin(ang), lean).normalize();
                Vector3f tip = new Vector3f(dir).mul(reach).add(pts[j]);
                // This picks 3 to 5 segments; the min below caps the case where the noise reaches
                // 1.
                int segs = FORK_SEGS_MIN + (int) (VelocityStreaks.noise(flicker, f, 5)
                        * (FORK_SEGS_MAX - FORK_SEGS_MIN + 1));
                VelocityStreaks.lightning(pose, vc, pts[j], tip, FORK_HALF, Math.min(5, segs),
                        FORK_JITTER, flicker * 7919 + f, forkArgb, forkTipArgb);
            }
        });
    }

}
