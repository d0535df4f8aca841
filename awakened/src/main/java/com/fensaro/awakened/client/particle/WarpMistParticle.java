package com.fensaro.awakened.client.particle;

import com.fensaro.awakened.content.particle.NukeFxOptions;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

/** A lone billboard of warp mist: it keeps the velocity it was spawned with, lives 18-27
 *  ticks, swells slightly, and tints itself near-black-violet so it reads as dark mist
 *  rather than white smoke. */
public final class WarpMistParticle extends SingleQuadParticle {
    /** Fraction of life spent fading in. */
    private static final float FADE_IN = 0.2F;
    /** Fraction of life after which the fade-out begins. */
    private static final float FADE_OUT = 0.55F;
    /** A slow lazy spin (radians per tick). */
    private static final float SPIN = 0.02F;

    private final float fullSize;

    private WarpMistParticle(
            ClientLevel level,
            double x,
            double y,
            double z,
            double xd,
            double yd,
            double zd,
            float scale,
            SpriteSet sprites) {
        super(level, x, y, z, sprites.first());
        this.fullSize = scale;
        // Lifetime is 18 to 27 ticks.
        this.lifetime = 18 + this.random.nextInt(10);
        this.gravity = 0.0F; // mist hangs where it was left
        // Each tick keeps 90% of the velocity, so the spawn push dies away.
        this.friction = 0.9F;
        this.hasPhysics = false;
        this.alpha = 0.0F;
        // Unlike NukeFxParticle, the spawn velocity is kept as given.
        this.xd = xd;
        this.yd = yd;
        this.zd = zd;
        this.roll = this.random.nextFloat() * (float) (Math.PI * 2);
        this.oRoll = this.roll;
        // Dark indigo mist with a touch of per-particle brightness jitter so a cloud isn't
        // one flat shade.
        float b = 0.75F + this.random.nextFloat() * 0.25F;
        if (this.random.nextInt(4) == 0) {
            // one in four gets a bluer tint
            this.setColor(0.08F * b, 0.05F * b, 0.17F * b);
        } else {
            this.setColor(0.11F * b, 0.07F * b, 0.15F * b);
        }
    }

    public float getQuadSize(float partialTick) {
        // For example, ageF 0.15 gives 0.6 + 0.4 * 0.5 = 0.8 of full size.
        float ageF = Mth.clamp((this.age + partialTick) / this.lifetime, 0.0F, 1.0F);
        // Starts at 60% size and swells to full over the first 30% of life.
        return fullSize * (0.6F + 0.4F * Math.min(1.0F, ageF / 0.30F));
    }

    @Override
    public void tick() {
        super.tick();
        if (this.removed) {
            return;
        }

        // Alpha never goes above 0.6, so the mist always stays see-through.
        float peakAlpha = 0.6F;
        float ageF = (float) this.age / this.lifetime;

        // With lifetime 20: age 2 gives ageF 0.1 and alpha 0.3. Age 11 reaches 0.55 and the
        // fade-out begins. Alpha reaches zero at end of life.
        if (ageF < FADE_IN) {
            this.alpha = peakAlpha * (ageF / FADE_IN);
        } else if (ageF >= FADE_OUT) {
            this.alpha = peakAlpha * Mth.clamp(1.0F - (ageF - FADE_OUT) / (1.0F - FADE_OUT), 0.0F, 1.0F);
        } else {
            this.alpha = peakAlpha;
        }

        this.oRoll = this.roll;
        this.roll += SPIN;
    }

    @Override
    protected Layer getLayer() {
        return Layer.TRANSLUCENT;
    }

    /** Creates mist particles from the first sprite of the sprite set. */
    public static final class Provider implements ParticleProvider<NukeFxOptions> {
        private final SpriteSet sprites;

        public Provider(SpriteSet sprites) {
            this.sprites = sprites;
        }

        @Override
        public Particle createParticle(
                NukeFxOptions options,
                ClientLevel level,
                double x,
                double y,
                double z,
                double xd,
                double yd,
                double zd,
                RandomSource random) {
            // The size comes from the options scale. The spawn velocity passes straight through.
            return new WarpMistParticle(level, x, y, z, xd, yd, zd, options.scale, this.sprites);
        }
    }
}
