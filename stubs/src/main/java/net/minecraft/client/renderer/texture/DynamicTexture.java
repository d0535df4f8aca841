package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;
import java.util.function.Supplier;

/** Stand-in for net.minecraft.client.renderer.texture.DynamicTexture: a texture made from pixels in memory. */
public class DynamicTexture extends AbstractTexture {
    private final Supplier<String> label;
    private NativeImage pixels;

    public DynamicTexture(Supplier<String> label, NativeImage pixels) {
        this.label = label;
        this.pixels = pixels;
    }

    public NativeImage getPixels() {
        return pixels;
    }

    /**
     * This stub only frees the pixels, while the real texture also releases its GPU texture.
     */
    @Override
    public void close() {
        if (pixels != null) pixels.close();
        pixels = null;
    }

    @Override
    public String toString() {
        return label.get();
    }
}
