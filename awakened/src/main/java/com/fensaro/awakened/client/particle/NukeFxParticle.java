package com.fensaro.awakened.client.particle;

import com.fensaro.awakened.content.particle.NukeFxOptions;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

/** Shared billboard for the nuke_fx family: one camera-facing quad whose entire
 *  character comes from a {@link Profile} assigned by the matching {@link Provider} — lifetime,
 *  scale curve, brightness, flicker, spin, drag and drift. Full-bright by default; lit
 *  profiles (smoke, fallout) opt out and read the world. Color stays white apart from the
 *  optional per-particle brightness jitter. */
public final class NukeFxParticle extends SingleQuadParticle {
    /**
     * Packed light with block and sky light both at maximum.
     */
    private static final int FULL_BRIGHT = 0xF000F0;
    /**
     * Every profile spends its first 15% of life fading in. Every fadeFrac above is larger, so
     * each profile keeps a full-alpha stretch.
     */
    private static final float FADE_IN = 0.15F;

    /** Every knob that separates one effect from another, in one immutable bundle. */
    public record Profile(
            int lifetime,
            /** Multiplier on the size given by {@code NukeFxOptions.scale}. */
            float sizeMul,
            /** Billboard size at birth, as a fraction of full size. */
            float startFrac,
            /** Normalized age (0..1) at which the quad reaches full size. */
            float peakFrac,
            /** Shrink toward nothing after peak rather than holding full size. */
            boolean shrink,
            /** Normalized age at which the fade-out begins (after the brief fade-in). */
            float fadeFrac,
            /** Full-bright regardless of surroundings. */
            boolean glow,
            /** Per-tick roll in radians; signed for twist. */
            float spin,
            /** Gravity scale (negative lifts). */
            float gravity,
            /** Velocity multiplier per tick (1 = no drag). */
            float friction,
            /** Velocity scatter at birth. */
            float driftXZ,
            /** Base upward speed at birth. */
            float driftY,
            /** Multiply alpha by a fast pulsing flutter. */
            boolean flicker,
            /** Per-particle brightness spread 0..1 so a cloud never reads as one flat color. */
            float jitter) {}

    // --- Profiles -------------------------------------------------------------------------

    /** Short-lived flash — quick grow to full size, then fade. */
    public static final Profile FLARE = new Profile(10, 1.00F, 0.12F, 0.40F, false,
            0.50F, true, 0.0F, 0.0F, 1.00F, 0F, 0F, false, 0F);
    /** Chunkier, slightly shorter flash that starts at half size. */
    public static final Profile BURST = new Profile(9, 1.00F, 0.55F, 0.30F, false,
            0.55F, true, 0.0F, 0.0F, 1.00F, 0F, 0F, false, 0F);
    /** A column segment: held at full size the whole life, quick fade in and out. */
    public static final Profile BEAM = new Profile(14, 1.00F, 1.00F, 0.01F, false,
            0.60F, true, 0.0F, 0.0F, 1.00F, 0F, 0F, false, 0F);
    /** Grows from almost nothing across nearly its whole life, with a slow spin. */
    public static final Profile SHOCK = new Profile(12, 1.15F, 0.05F, 0.95F, false,
            0.45F, true, 0.015F, 0.0F, 1.00F, 0F, 0F, false, 0F);
    /** Small glowing tracer that drifts outward and shrinks away. */
    public static final Profile EMBER = new Profile(18, 1.00F, 0.50F, 0.20F, true,
            0.40F, true, 0.0F, -0.015F, 0.90F, 0.14F, 0.05F, false, 0.35F);
    /** Slow soft cloud: grows, twists and drifts, lit by the world. */
    public static final Profile SMOKE = new Profile(46, 1.40F, 0.55F, 0.85F, false,
            0.62F, false, 0.01F, -0.006F, 0.94F, 0.07F, 0.04F, false, 0.35F);
    /** Flickering, spinning spark that falls and shrinks away. */
    public static final Profile SPARK = new Profile(16, 1.00F, 0.85F, 0.10F, true,
            0.30F, true, 0.20F, 0.05F, 0.94F, 0.28F, 0.16F, true, 0.20F);
    /** Long-lived, world-lit flake that drifts slowly. */
    public static final Profile FALLOUT = new Profile(70, 1.00F, 0.40F, 0.55F, false,
            0.55F, false, 0.00F, -0.002F, 0.96F, 0.05F, 0.02F, false, 0.45F);

    // --- Particle -------------------------------------------------------------------------

    private final Profile profile;
    private final float fullSize;

    private NukeFxParticle(ClientLevel level, double x, double y, double z, float sizeMul,
            SpriteSet sprites, Profile profile) {
        // Only the first sprite is used, so the quad never animates through the set.
        super(level, x, y, z, sprites.first());
        this.profile = profile;
        // For example, an options scale of 2 with SMOKE's 1.40 gives a full size of 2.8.
        this.fullSize = sizeMul * profile.sizeMul;
        this.lifetime = profile.lifetime;
        this.gravity = profile.gravity;
        this.friction = profile.friction;
        this.hasPhysics = false;
        // The particle starts invisible until the first tick sets the fade-in alpha.
        this.alpha = 0.0F;
        this.roll = this.random.nextFloat() * (float) (Math.PI * 2);
        // oRoll matches roll so the first frame doesn't interpolate from zero.
        this.oRoll = this.roll;
        // xd and zd are uniform in plus or minus driftXZ. yd is driftY plus or minus half that.
        // For EMBER: xd and zd in ±0.14, yd in 0.05 ± 0.07.
        this.xd = (this.random.nextFloat() * 2.0F - 1.0F) * profile.driftXZ;
        this.yd = profile.driftY + (this.random.nextFloat() * 2.0F - 1.0F) * profile.driftXZ * 0.5F;
        this.zd = (this.random.nextFloat() * 2.0F - 1.0F) * profile.driftXZ;
        if (profile.jitter > 0.0F) {
            // Brightness c lies in (1 - jitter, 1]. For FALLOUT, 0.45 gives 0.55 to 1.
            float c = 1.0F - this.random.nextFloat() * profile.jitter;
            this.setColor(c, c, c);
        }
    }

    private float curveSize(float ageF) {
        float size;
        if (ageF <= this.profile.peakFrac) {
            // The max guard keeps a peakFrac of zero from dividing by zero. BEAM's 0.01 reaches
            // full size almost at once.
            size = Mth.lerp(ageF / Math.max(0.001F, this.profile.peakFrac), this.profile.startFrac, 1.0F);
        } else if (this.profile.shrink) {
            // The shrink is linear down to 5% of full size, not to zero.
            size = Mth.lerp((ageF - this.profile.peakFrac) / (1.0F - this.profile.peakFrac), 1.0F, 0.05F);
        } else {
            size = 1.0F;
        }
        return size;
    }

    @Override
    public float getQuadSize(float partialTicks) {
        // Adding partialTicks smooths growth between ticks. The clamp keeps the curve input in
        // 0..1.
        return this.fullSize * this.curveSize(Mth.clamp((this.age + partialTicks) / this.lifetime, 0.0F, 1.0F));
    }

    @Override
    public void tick() {
        super.tick();
        // super.tick() removes the particle once its age passes lifetime, so nothing more is
        // updated.
        if (this.removed) {
            return;
        }

        float ageF = (float) this.age / this.lifetime;

        float fade;
        // With FLARE (lifetime 10): age 1 gives 0.1 / 0.15 ≈ 0.67. Age 5 reaches fadeFrac 0.5 and
        // fade 1. Age 8 gives 1 - 0.3 / 0.5 = 0.4.
        if (ageF < FADE_IN) {
            fade = ageF / FADE_IN;
        } else if (ageF < this.profile.fadeFrac) {
            fade = 1.0F;
        } else {
            fade = Mth.clamp(1.0F - (ageF - this.profile.fadeFrac) / (1.0F - this.profile.fadeFrac), 0.0F, 1.0F);
        }
        if (this.profile.flicker) {
            // The flicker scales alpha between 0.55 and 1.0.
            fade *= 0.55F + 0.45F * Mth.abs(Mth.sin(this.age * 1.6F));
        }
        this.alpha = fade;

        // The previous roll is saved first so rendering interpolates the spin.
        this.oRoll = this.roll;
        this.roll += this.profile.spin;
    }

    @Override
    protected Layer getLayer() {
        return Layer.TRANSLUCENT;
    }

    @Override
    public int getLightColor(float partialTick) {
        return this.profile.glow ? FULL_BRIGHT : super.getLightColor(partialTick);
    }

    /** Creates particles with the fixed {@link Profile} this provider was registered with,
     *  sized by the scale in the {@link NukeFxOptions}. */
    public static final class Provider implements ParticleProvider<NukeFxOptions> {
        private final SpriteSet sprites;
        private final Profile profile;

        public Provider(SpriteSet sprites, Profile profile) {
            this.sprites = sprites;
            this.profile = profile;
        }

        @Override
        public Particle createParticle(NukeFxOptions options, ClientLevel level, double x, double y,
                double z, double xd, double yd, double zd, RandomSource random) {
            // The velocity passed at spawn is not used; motion comes only from the profile.
            return new NukeFxParticle(level, x, y, z, options.scale, this.sprites, this.profile);
        }
    }
}
