package net.minecraft.client.renderer.texture;

/** Stand-in for net.minecraft.client.renderer.texture.AbstractTexture: a texture the manager can hold and close. */
public abstract class AbstractTexture implements AutoCloseable {
    @Override
    public void close() {
    }
}
