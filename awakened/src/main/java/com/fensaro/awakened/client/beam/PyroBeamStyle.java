package com.fensaro.awakened.client.beam;

import com.fensaro.awakened.client.PyroSourceAnchors;
import com.fensaro.awakened.client.render.VoxelFlameDraw;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * A beam style: it converts time into particle intents and turns a per-particle buffer into draw calls. The
 * simulation itself lives in {@link PyroBeamSim}.
 */
public interface PyroBeamStyle {

    /** Produce this tick's particle launches and other intents. */
    void emit(PyroBeamSim.Emitter e);

    /** React to an impact of the given {@code kind}. */
    void impact(PyroBeamSim.Emitter e, byte kind);

    /** Draw every live particle of the buffer. */
    void draw(PyroBeamStyle.Frame f, PyroBeamSim.Buffer b);

    /**
     * Everything a particle needs at draw time.
     *
     * @param pose         the pose to draw with
     * @param partialTick  the frame's partial tick
     * @param channeling   whether the source is channeling this frame (gates the nozzle glow)
     * @param nozzles      the source's nozzle points, may be {@code null}
     * @param palette      the colour set
     * @param time         elapsed time driving {@link #breathe()}
     * @param seed         the visual seed, phase-offsets {@link #breathe()}
     * @param camAxes      the camera axes used to orient glow discs
     * @param cam          the camera position used by {@link #nearFade}
     * @param nearFade     whether particles near the camera fade out
     */
    record Frame(
            PoseStack.Pose pose,
            VertexConsumer vc,
            float partialTick,
            boolean channeling,
            PyroSourceAnchors.Nozzles nozzles,
            VoxelFlameDraw.Palette palette,
            float time,
            int seed,
            Vector3f[] camAxes,
            Vec3 cam,
            boolean nearFade
    ) {
        /** Depth-fade band: fully transparent within FADE_NEAR of the camera, opaque from FADE_FAR out. */
        private static final float FADE_NEAR = 0.5f;  // [FEEL]
        /**
         * The band between FADE_NEAR and FADE_FAR is 0.7 wide, which is the divisor in nearFade.
         */
        private static final float FADE_FAR = 1.2f; // [FEEL]
        // [FEEL begin] — breathing pulse, phase-offset by the seed.
        private static final float BREATHE = 0.22f;     // rad per time unit
        private static final float BREATHE_AMT = 0.18f; // ±18% scale
        // [FEEL end]

        /**
         * The fade factor at a point: 1 at or beyond {@code FADE_FAR} from the camera, 0 within {@code FADE_NEAR},
         * linear in between. Always 1 when {@link #nearFade} is off.
         */
        public float nearFade(float x, float y, float z) {
            // Reads the boolean component nearFade; this method only overloads its accessor's
            // name.
            if (!nearFade) return 1F;
            float dx = (float) (x - cam.x), dy = (float) (y - cam.y), dz = (float) (z - cam.z);
            float d2 = dx * dx + dy * dy + dz * dz;
            // Comparing squared distances skips the square root for every point beyond the band.
            if (d2 >= FADE_FAR * FADE_FAR) return 1F; // past the fade (and NaN fails the compare → proceed)
            // Example: a point 0.85 from the camera gives (0.85 − 0.5) / 0.7 = 0.5.
            return Mth.clamp((Mth.sqrt(d2) - FADE_NEAR) / (FADE_FAR - FADE_NEAR), 0F, 1F);
        }

        /** The left palm point, or {@code null} without nozzles. */
        public Vec3 palmLeft() {
            // Null nozzles give null rather than throwing.
            return nozzles == null ? null : nozzles.left();
        }

        /** The right palm point, or {@code null} without nozzles. */
        public Vec3 palmRight() {
            return nozzles == null ? null : nozzles.right();
        }

        /** The palette's base tiers. */
        public int[] tiers() {
            return palette.base();
        }

        /** The tiers the palette picks for a particle's seed. */
        public int[] tiers(int particleSeed) {
            return palette.pick(particleSeed);
        }

        /**
         * The shared breath factor: a sine pulse over time, phase-offset by the seed.
         */
        public float breathe() {
            // The seed's low byte sets a phase of 0 to 48.45 rad. The factor swings between 0.82
            // and 1.18 with a period of about 28.6 time units.
            return 1F + BREATHE_AMT * Mth.sin(time * BREATHE + (seed & 0xFF) * 0.19F);
        }

        /**
         * The left or right palm point; {@code null} without nozzles.
         */
        public Vec3 palm(boolean left) {
            // Same null rule as palmLeft and palmRight.
            return left ? palmLeft() : palmRight();
        }
    }
}
