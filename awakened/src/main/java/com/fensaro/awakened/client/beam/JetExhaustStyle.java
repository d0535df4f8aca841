package com.fensaro.awakened.client.beam;

import com.fensaro.awakened.client.PyroSourceAnchors;

import net.minecraft.util.Mth;

/**
 * Exhaust Stream — exhaust cubes drawn through {@link BeamCubes}.
 *
 * <p>Two emission shapes:
 * <ul>
 *   <li><b>Tap</b> ({@code litAge == 0}) — a fixed burst of fast, wide launches; twice as many on a foot nozzle.
 *   <li><b>Sustained jet</b> — the rate ramps from {@link #RATE_IDLE} to {@link #RATE_FULL} over the
 *       {@link #throttle} window, plus extra for the blue fraction, scaled by {@link #FOOT_RATE} on a foot nozzle.
 * </ul>
 */
public final class JetExhaustStyle implements PyroBeamStyle {

    static final JetExhaustStyle INSTANCE = new JetExhaustStyle();

    // ── Emission [FEEL] ──
    private static final float RATE_IDLE = 1.5f;    // exhaust/tick at the start of the throttle ramp
    private static final float RATE_FULL = 4f;      // … at the end of the ramp
    private static final float RATE_BLUE = 2f;      // extra rate at full blue fraction
    private static final float FOOT_RATE = 1.5f;    // foot nozzle rate multiplier [FEEL]
    private static final float FOOT_NOZZLE = 1.3f;  // foot nozzle glow radius multiplier [FEEL]
    private static final int TAP_LAUNCHES_HAND = 8; // the tap burst from a hand nozzle
    private static final int TAP_LAUNCHES_FOOT = 16; // … from a foot nozzle
    private static final float TAP_JITTER = 0.3f;   // wide spread for the tap burst [FEEL]
    private static final float HOLD_JITTER = 0.07f;  // tight: the sustained shaft reads columnar
    private static final float TAP_SPEED = 1.35f;   // tap burst launch speed
    private static final float BLUE_SPEED = 0.3f;   // extra launch speed at full blue fraction

    // ── The exhaust cubes — drive {@link BeamCubes} [FEEL] ──
    private static final float HALF = 0.07f;
    private static final float HALF_SPAN = 0.04f;
    private static final float SIZE_NEAR = 0.8f;
    private static final float SIZE_FAR = 1.35f;

    // ── Impact ──
    private static final float SPLASH_CHANCE = 0.3f;
    private static final int SPLASH_CUBES = 2;
    private static final float SPLASH_SPEED = 0.16f;
    private static final float SPLASH_HALF = 0.06f;
    private static final float IMPACT_GLOW_R = 0.28f; // [FEEL]
    private static final int IMPACT_GLOW_A = 64;
    private static final int IMPACT_GLOW_LIFE = 5;
    private static final int IMPACT_GLOW_EVERY = 3;

    // ── Nozzle glow ([FEEL]) ──
    private static final float NOZZLE_R = 0.14f;
    private static final int NOZZLE_A = 96;
    private static final float NOZZLE_THROTTLE_GAIN = 0.6f; // radius gain over the throttle ramp
    private static final float NOZZLE_BLUE_GAIN = 0.5f;    // radius and brightness gain at full blue fraction
    private static final float FLASH_GAIN = 2.2f;          // tap flash radius multiple, decaying below
    private static final float FLASH_TICKS = 4f;           // …over this many ticks

    private JetExhaustStyle() {}

    /** Exhaust heat: ramps from near 0 at ignition to 1 after 15 ticks lit. */
    static float throttle(float litAge) {
        // litAge 0 gives 1/15 ≈ 0.07, litAge 7 gives 8/15 ≈ 0.53, and from litAge 14 on it is 1.
        return Mth.clamp((litAge + 1f) / 15f, 0f, 1f);
    }

    @Override
    public void emit(PyroBeamSim.Emitter e) {
        PyroBeamSim.Buffer b = e.buffer();
        float blue = b.blueFraction();
        boolean foot = e.foot();
        // The litAge 0 tick takes only the tap branch. Sustained emission starts from litAge 1.
        if (b.litAge() == 0) {
            // The tap: a fixed burst (not {@code owed}), faster and wider than the sustained jet.
            int taps = foot ? TAP_LAUNCHES_FOOT : TAP_LAUNCHES_HAND;
            for (int k = 0; k < taps; k++) {
                // At full blue fraction the tap launches at 1.35 + 0.3 = 1.65.
                if (e.launch((byte) 0, TAP_SPEED + BLUE_SPEED * blue, TAP_JITTER, 0.6f, true) < 0) break;
            }
            return;
        }
        // The sustained jet: rate follows the throttle ramp, plus the blue extra, scaled up on a foot nozzle.
        float rate = (Mth.lerp(throttle(b.litAge()), RATE_IDLE, RATE_FULL) + RATE_BLUE * blue) * (foot ? FOOT_RATE : 1f);
        // Example: litAge 7 gives a base of 1.5 + 2.5 × 0.53 ≈ 2.83. Blue 0.5 adds 1 for 3.83, and
        // a foot nozzle makes it about 5.75, all before density.
        int n = e.owed(rate * e.density());
        for (int k = 0; k < n; k++) {
            if (e.launch((byte) 0, 1f + BLUE_SPEED * blue, HOLD_JITTER, 1f, true) < 0) break; // buffer full — stop
        }
    }

    @Override
    public void impact(PyroBeamSim.Emitter e, byte kind) {
        if (kind != 0) return; // terrain impacts only
        if (e.rng().nextFloat() < SPLASH_CHANCE) {
            e.splash(SPLASH_CUBES, SPLASH_SPEED);
        }
        // Kind 3 must match the draw switch's impact-glow case. The hand key throttles each side
        // separately.
        if (e.throttle(e.left() ? 1 : 0, IMPACT_GLOW_EVERY)) {
            e.place((byte) 3, IMPACT_GLOW_LIFE, IMPACT_GLOW_R);
        }
    }

    @Override
    public void draw(PyroBeamStyle.Frame f, PyroBeamSim.Buffer b) {
        // The loop bound assumes 400 buffer slots. Slots with life 0 are free and skipped.
        for (int i = 0; i < 400; i++) {
            if (b.life[i] == 0) continue;
            switch (b.kind[i]) {
                case 0 ->
                        BeamCubes.flightCube(f, b, i, HALF, HALF_SPAN, SIZE_NEAR, SIZE_FAR);
                case 2 -> BeamCubes.splashCube(f, b, i, SPLASH_HALF);
                case 3 -> BeamCubes.impactGlow(f, b, i, IMPACT_GLOW_A);
                default -> { }
            }
        }
        // Nozzle glow while channeling: grows and brightens with the throttle and blue fraction, flashes just after
        // ignition; slots from 2 on are foot nozzles with a larger plate.
        if (f.channeling()) {
            // Adding the partial tick makes the flash and the throttle move smoothly between
            // ticks.
            float lit = b.litAge() + f.partialTick();
            // Flash is 1 at lit 0, 0.5 at lit 2 and 0 from lit 4 on.
            float flash = Math.max(0f, 1f - lit / FLASH_TICKS);
            float blue = b.blueFraction();
            // Example with blue 0: just after ignition the radius is 0.14 × 1.04 × 3.2 ≈ 0.47. At
            // full throttle with full blue it is 0.14 × 2.1 = 0.294. Both are then scaled by the
            // breath.
            float nr = NOZZLE_R * (1f + NOZZLE_THROTTLE_GAIN * throttle(lit) + NOZZLE_BLUE_GAIN * blue)
                    * (1f + FLASH_GAIN * flash) * f.breathe();
            // Full throttle and full blue without flash gives 96 × 1.5 = 144. The flash can double
            // the value, so it is capped at 255.
            int na = Math.min(255, (int) (NOZZLE_A * (0.6f + 0.4f * throttle(lit) + NOZZLE_BLUE_GAIN * blue) * (1f + flash)));
            PyroSourceAnchors.Nozzles nozzles = f.nozzles();
            for (int slot = 0; slot < nozzles.count(); slot++) {
                boolean foot = slot >= 2;
                BeamCubes.palmGlow(f, nozzles.point(slot), foot ? nr * FOOT_NOZZLE : nr, na);
            }
        }
    }
}
