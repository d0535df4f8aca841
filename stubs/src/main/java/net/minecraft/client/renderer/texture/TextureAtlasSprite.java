package net.minecraft.client.renderer.texture;

import net.minecraft.resources.Identifier;

/** Stand-in for net.minecraft.client.renderer.texture.TextureAtlasSprite: a named rectangle of an atlas. */
public class TextureAtlasSprite {
    public static final TextureAtlasSprite MISSING = new TextureAtlasSprite(
            Identifier.withDefaultNamespace("missingno"), 0, 1, 0, 1);
    private final Identifier name;
    private final float u0;
    private final float u1;
    private final float v0;
    private final float v1;

    /**
     * This stub takes the UV bounds directly, while the real sprite derives them from its place in
     * the atlas.
     */
    public TextureAtlasSprite(Identifier name, float u0, float u1, float v0, float v1) {
        this.name = name;
        this.u0 = u0;
        this.u1 = u1;
        this.v0 = v0;
        this.v1 = v1;
    }

    public Identifier name() {
        return name;
    }

    public float getU0() {
        return u0;
    }

    public float getU1() {
        return u1;
    }

    public float getV0() {
        return v0;
    }

    public float getV1() {
        return v1;
    }

    public float getU(float f) {
        return u0 + (u1 - u0) * f;
    }

    public float getV(float f) {
        return v0 + (v1 - v0) * f;
    }
}
