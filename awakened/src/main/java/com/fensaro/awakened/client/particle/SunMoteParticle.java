package com.fensaro.awakened.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

/** A mote of sunlight: a full-bright golden speck that keeps its spawn push, drifts upward, twinkles, then
 *  shrinks and fades out over its 20-35 ticks. */
public final class SunMoteParticle extends SingleQuadParticle {
    private static final int FULL_BRIGHT = 0xF000F0;
    /** Upward drift added each tick, against gravity. */
    private static final float LIFT = 0.002F;
    /** Fraction of life after which the fade-out begins. */
    private static final float FADE_OUT = 0.6F;

    private final float fullSize;
    /** Twinkle phase, so neighbouring motes don't flicker in step. */
    private final float phase;

    private SunMoteParticle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd,
            SpriteSet sprites) {
        super(level, x, y, z, sprites.first());
        this.lifetime = 20 + this.random.nextInt(16);
        this.gravity = 0.0F;
        this.friction = 0.92F;
        this.hasPhysics = false;
        this.xd = xd;
        this.yd = yd;
        this.zd = zd;
        this.fullSize = 0.06F + this.random.nextFloat() * 0.05F;
        this.phase = this.random.nextFloat() * (float) (Math.PI * 2);
        // Warm gold, a little paler or deeper per mote.
        float pale = this.random.nextFloat() * 0.25F;
        this.setColor(1.0F, 0.78F + pale * 0.6F, 0.30F + pale);
    }

    public float getQuadSize(float partialTick) {
        float ageF = Mth.clamp((this.age + partialTick) / this.lifetime, 0.0F, 1.0F);
        // Full size until the fade-out, then shrinking to 40% at the end.
        return fullSize * (ageF < FADE_OUT ? 1.0F : 1.0F - 0.6F * (ageF - FADE_OUT) / (1.0F - FADE_OUT));
    }

    @Override
    public void tick() {
        super.tick();
        if (this.removed) {
            return;
        }
        this.yd += LIFT;
        float ageF = (float) this.age / this.lifetime;
        float fade = ageF < FADE_OUT ? 1.0F : Mth.clamp((1.0F - ageF) / (1.0F - FADE_OUT), 0.0F, 1.0F);
        // A twinkle between 70% and full brightness.
        float twinkle = 0.85F + 0.15F * Mth.sin(this.age * 0.9F + phase);
        this.alpha = fade * twinkle;
    }

    @Override
    public int getLightColor(float partialTick) {
        return FULL_BRIGHT;
    }

    @Override
    protected Layer getLayer() {
        return Layer.TRANSLUCENT;
    }

    /** Creates motes from the first sprite of the sprite set; the spawn velocity passes straight through. */
    public static final class Provider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprites;

        public Provider(SpriteSet sprites) {
            this.sprites = sprites;
        }

        @Override
        public Particle createParticle(SimpleParticleType options, ClientLevel level, double x, double y, double z,
                double xd, double yd, double zd, RandomSource random) {
            return new SunMoteParticle(level, x, y, z, xd, yd, zd, this.sprites);
        }
    }
}
