package com.fensaro.awakened.client.beam;

import com.fensaro.awakened.client.render.VoxelFlameDraw;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * The shared core of the cube beams: draws flight cubes, splash cubes, impact glows and palm/nozzle glow plates from a
 * {@link PyroBeamSim.Buffer}. Brightness is snapped to {@link #ENV_STEPS} steps and faded near the camera via
 * {@link PyroBeamStyle.Frame#nearFade}. No per-instance allocation; tunables marked [FEEL].
 */
final class BeamCubes {

    /** Per-cube alpha cap (out of 255). */
    static final float CUBE_ALPHA = 150f; // [FEEL]

    /** Number of brightness steps per cube. */
    static final int ENV_STEPS = 4;

    private static final float IN_TICKS = 0.6f;    // pop-in window at birth, in ticks
    private static final float FADE_FROM = 0.6f;   // the envelope decays over the LAST 40% of life

    private BeamCubes() {}

    /** {@code v} snapped to the nearest of {@link #ENV_STEPS} brightness steps (0 and 1 included, so a fade ends
     *  EXACTLY at nothing). */
    static float quantize(float v) {
        // Rounds to quarters. 0.6 gives 2.4, rounded to 2, so 0.5. 0.63 gives 2.52, rounded to 3,
        // so 0.75.
        return Math.round(Mth.clamp(v, 0f, 1f) * ENV_STEPS) / (float) ENV_STEPS;
    }

    /** A particle's normalised life progress, clamped to 0..1. */
    static float u(PyroBeamSim.Buffer b, int i, float partial) {
        // The draw loops skip slots with life 0, so the divisor is never zero here. An age past
        // life clamps to 1.
        return Mth.clamp((b.age[i] + partial) / b.life[i], 0f, 1f);
    }

    /**
     * The brightness envelope: a {@link #IN_TICKS}-tick pop-in at birth and a linear decay over the life after
     * {@link #FADE_FROM}.
     */
    static float envelope(float u, float t) {
        float in = Math.min(1f, t / IN_TICKS);
        // Example: u = 0.8 gives out = 0.2 / 0.4 = 0.5. With t = 0.3 ticks, in = 0.5, so the
        // envelope is 0.25.
        float out = u < FADE_FROM ? 1f : (1f - u) / (1f - FADE_FROM);
        return in * out;
    }

    /** The cube's colour tier this frame: steps down from 3 to 1 over its life, offset by its {@code tierBias} and
     *  clamped to 0..3. */
    static int tier(PyroBeamSim.Buffer b, int i, float u) {
        // Before the bias, u below 1/3 gives 3, below 2/3 gives 2, and the rest gives 1. The min
        // keeps u = 1 at tier 1 rather than 0.
        int t = 3 - Math.min(2, (int) (u * 3f));
        return Mth.clamp(t + b.tierBias[i], 0, 3);
    }

    /**
     * Shared scratch array: each at() call overwrites it, so read all three values before the next
     * call.
     */
    private static final float[] AT = new float[3]; // reused sample — one cube at a time, never cached

    /** A moving cube's rendered position at {@code age + partial}: position advanced by velocity plus the
     *  per-particle sway ({@code wAmp == 0} means no sway). Reused buffer — never retain. */
    static float[] at(PyroBeamSim.Buffer b, int i, float partial) {
        float t = b.age[i] + partial, amp = b.wAmp[i];
        // Subtracting sin(phase) makes the sway zero at t = 0, so a cube starts on its unswayed
        // path. The amp check skips both sines.
        float sway = amp == 0f ? 0f
                : amp * (Mth.sin(t * b.wFreq[i] + b.wPhase[i]) - Mth.sin(b.wPhase[i]));
        AT[0] = (float) (b.px[i] + (b.vx[i] + b.cx[i]) * partial + b.wx[i] * sway);
        AT[1] = (float) (b.py[i] + (b.vy[i] + b.cy[i]) * partial + b.wy[i] * sway);
        AT[2] = (float) (b.pz[i] + (b.vz[i] + b.cz[i]) * partial + b.wz[i] * sway);
        return AT;
    }

    /** The spin angle at time {@code t}: the particle's start angle plus its spin rate. */
    static float angle(PyroBeamSim.Buffer b, int i, float t) {
        return b.ang0[i] + t * b.spin[i];
    }

    /**
     * Draws one FLIGHT cube: its {@link #at sample} turned by its spin, sized by its per-particle size and life
     * progress, brightness = {@link #quantize}d {@link #envelope} × the near fade, coloured by {@link #tier} from the
     * tier set picked by the particle's {@code seed}.
     *
     * @param half     base half-size [FEEL]
     * @param halfSpan how strongly the half-size follows the particle's size around 0.7
     * @param sizeNear the size multiplier at the start of life
     * @param sizeFar  …at the end of life
     */
    static void flightCube(PyroBeamStyle.Frame f, PyroBeamSim.Buffer b, int i,
                           float half, float halfSpan, float sizeNear, float sizeFar) {
        float partial = f.partialTick();
        float u = u(b, i, partial);
        float[] at = at(b, i, partial);
        // Example: 150 × 0.75 × a near fade of 1 truncates to 112. A result of 0 or 1 is not
        // drawn.
        int a = (int) (CUBE_ALPHA * quantize(envelope(u, b.age[i] + partial)) * f.nearFade(at[0], at[1], at[2]));
        if (a <= 1) return;                                          // invisible
        float sz = b.size[i];
        // At size 0.7 the span term drops out. With HALF 0.075 and span 0.045, size 1.4 gives 0.12
        // × 1.4 = 0.168 before the life lerp.
        float h = (half + halfSpan * (sz - 0.7f) / 0.7f) * sz * Mth.lerp(u, sizeNear, sizeFar);
        VoxelFlameDraw.cube(f.pose(), f.vc(), at[0], at[1], at[2], h, b.axis[i],
                angle(b, i, b.age[i] + partial), a, f.tiers(b.seed[i])[tier(b, i, u)]);
    }

    /** Draws one SPLASH cube, shrinking and fading out over its life. Its tier steps from 3 down to 0 with age. */
    static void splashCube(PyroBeamStyle.Frame f, PyroBeamSim.Buffer b, int i, float half) {
        float partial = f.partialTick();
        float u = u(b, i, partial);
        float[] at = at(b, i, partial);
        int a = (int) (CUBE_ALPHA * quantize(1f - u) * f.nearFade(at[0], at[1], at[2]));
        if (a <= 1) return;
        // Ends at 60% of its starting half-size.
        float h = half * b.size[i] * (1f - 0.4f * u);
        // the spray walks the whole ramp, brightest tier first
        int tier = 3 - Math.min(3, (int) (u * 4f));
        VoxelFlameDraw.cube(f.pose(), f.vc(), at[0], at[1], at[2], h, b.axis[i],
                angle(b, i, b.age[i] + partial), a, f.tiers(b.seed[i])[tier]);
    }

    /**
     * An impact glow: a camera-facing disc at the particle's stored position, fading with its life and breathing
     * with the frame, coloured from the palette's tier 2.
     */
    static void impactGlow(PyroBeamStyle.Frame f, PyroBeamSim.Buffer b, int i, int alpha) {
        float u = u(b, i, f.partialTick());
        // Read from the stored position without velocity or sway, so the glow stays where it was
        // placed.
        float x = (float) b.px[i], y = (float) b.py[i], z = (float) b.pz[i];
        // This brightness term never drops below 0.2, which quantizes to 0.25. So the glow never
        // fades to nothing through it.
        int a = (int) (alpha * quantize(1f - u * 0.8f) * f.nearFade(x, y, z));
        if (a <= 1) return;
        VoxelFlameDraw.disc(f.pose(), f.vc(), x, y, z,
                f.camAxes()[0], f.camAxes()[1], b.size[i] * f.breathe(), a, f.tiers()[2]);
    }

    /**
     * A palm/nozzle glow plate at {@code palm}, depth-faded like the flights and drawn on the camera axes so it faces
     * the viewer.
     */
    static void palmGlow(PyroBeamStyle.Frame f, Vec3 palm, float r, int alpha) {
        float x = (float) palm.x, y = (float) palm.y, z = (float) palm.z;
        int a = (int) (alpha * f.nearFade(x, y, z));
        if (a <= 1) return;
        VoxelFlameDraw.disc(f.pose(), f.vc(), x, y, z,
                f.camAxes()[0], f.camAxes()[1], r, a, f.tiers()[2]);
    }
}
