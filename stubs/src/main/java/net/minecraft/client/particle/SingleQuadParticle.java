package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

/** Stand-in for net.minecraft.client.particle.SingleQuadParticle: a camera-facing quad particle. */
public abstract class SingleQuadParticle extends Particle {
    protected TextureAtlasSprite sprite;
    /**
     * quadSize starts at a fixed 0.1, where the real particle randomizes it.
     */
    protected float quadSize = 0.1f, roll, oRoll;

    protected SingleQuadParticle(ClientLevel level, double x, double y, double z, TextureAtlasSprite sprite) {
        super(level, x, y, z);
        this.sprite = sprite;
    }

    public float getQuadSize(float partialTick) { return quadSize; }
    protected abstract Layer getLayer();

    public enum Layer { OPAQUE, TRANSLUCENT }
}
