package com.fensaro.awakened.client.beam;

/**
 * The Cube Torrent style: a steady stream of flight cubes in a tight lane, with occasional cube splashes and throttled
 * glows on terrain impact, and glow plates at both palms while channeling.
 */
public final class CubeTorrentStyle implements PyroBeamStyle {

    static final CubeTorrentStyle INSTANCE = new CubeTorrentStyle();

    /** Flight density [FEEL]. */
    private static final float RATE = 4f;
    private static final float JITTER = 0.025f; // [FEEL] tight lane — the torrent reads columnar

    /** Flight cube size [FEEL]. */
    private static final float HALF = 0.075f;
    private static final float HALF_SPAN = 0.045f;
    private static final float SIZE_NEAR = 0.85f;
    private static final float SIZE_FAR = 1.15f;
    private static final float SPLASH_CHANCE = 0.35f; // [FEEL]
    private static final int SPLASH_CUBES = 2;
    private static final float SPLASH_SPEED = 0.22f;
    private static final float SPLASH_HALF = 0.07f;

    /** Impact glow [FEEL]. */
    private static final float IMPACT_GLOW_R = 0.30f;
    private static final int IMPACT_GLOW_A = 70;
    private static final int IMPACT_GLOW_LIFE = 5;
    private static final int IMPACT_GLOW_EVERY = 3;

    /** Palm glow plate [FEEL] while the beam is channeled. */
    private static final float PALM_GLOW_R = 0.16f;
    private static final int PALM_GLOW_A = 52; // ~0.20 of full alpha before the depth-fade

    @Override
    public void emit(PyroBeamSim.Emitter e) {
        int n = e.owed(RATE * e.density());
        for (int k = 0; k < n; k++) {
            if (e.launch((byte) 0, 1f, JITTER, 1f, true) < 0) break; // buffer full — stop launching
        }
    }

    @Override
    public void impact(PyroBeamSim.Emitter e, byte kind) {
        if (kind != 0) return;   // terrain impacts only
        // Each terrain impact has a 35% chance of spraying two splash cubes.
        if (e.rng().nextFloat() < SPLASH_CHANCE) {
            e.splash(SPLASH_CUBES, SPLASH_SPEED);
        }
        // Keyed 1 for the left hand and 0 for the right, so each hand's impact glows are throttled
        // separately.
        if (e.throttle(e.left() ? 1 : 0, IMPACT_GLOW_EVERY)) {
            // Kind 3 is the byte the draw switch renders as an impact glow; the two must stay in
            // step.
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
                // Any other kind, including 1, draws nothing in this style.
                default -> { }
            }
        }
        // Palm glow on both hands while the frame is channeling.
        if (f.channeling()) {
            BeamCubes.palmGlow(f, f.palmLeft(), PALM_GLOW_R, PALM_GLOW_A);
            BeamCubes.palmGlow(f, f.palmRight(), PALM_GLOW_R, PALM_GLOW_A);
        }
    }
}
